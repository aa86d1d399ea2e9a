package data;

/**
 * Provides field values for import/export operations.
 */
public interface FieldProvider {

	/**
	 * Returns the value of a field identified by the given name.
	 * @param name field name
	 * @return field value or null if not found
	 */
	Object getField(String name);
}
