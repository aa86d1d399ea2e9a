/*
 * Describes something that has a name and an SQL string, each read through a getter.
 */
package data;

public interface RowSource {
  String getName();

  String getSql();
}
