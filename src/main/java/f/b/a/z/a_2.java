package f.b.a.z;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Represents a generic type {@code T}. Java doesn't yet provide a way to
 * represent generic types, so this class does. Forces clients to create a
 * subclass of this class which enables retrieval the type information even at
 * runtime.
 *
 * <p>For example, to create a type literal for {@code List<String>}, you can
 * create an empty anonymous inner class:
 *
 * <pre>
 * a_2&lt;List&lt;String&gt;&gt; list = new a_2&lt;List&lt;String&gt;&gt;(){};
 * </pre>
 */
public class a_2<T> {
  /**
   * Normalized form of the type argument of T; equality and the cached hash both rest on it.
   */
  final Type b;
  final Class<? super T> a;
  final int c;

  protected a_2() {
    // Reads the type argument from the anonymous subclass, so only a subclass such as new
    // a_2<List<String>>(){} can use this constructor.
    this.b = d(getClass());
    this.a = (Class<? super T>) $Gson$Types.getRawType(b);
    // The hash is computed once; this holds only while b is never reassigned after construction.
    this.c = this.b.hashCode();
  }

  /**
   * Create a token from a Class
   */
  public static <T> a_2<T> a(Class<T> clz) {
    return new a_2<T>(clz);
  }

  /**
   * Create a token from a Type
   */
  public static a_2<?> b(Type type) {
    return new a_2<Object>(type);
  }

  /**
   * use reflection to get generic argument
   */
  static Type d(Class<?> clz) {
    Type superclass = clz.getGenericSuperclass();
    // A raw subclass like new a_2(){} has a plain Class as its superclass, with no type argument
    // to read.
    if (superclass instanceof Class) {
      throw new RuntimeException("Missing type parameter.");
    }

    // Index 0 is the first type argument given to a_2 by the direct subclass.
    Type tType = ((ParameterizedType) superclass).getActualTypeArguments()[0];
    return $Gson$Types.canonicalize(tType);
  }

  /**
   * @return Retrieve raw type.
   */
  public final Class<? super T> c() {
    return a;
  }

  /**
   * @return Retrieve type information.
   */
  public final Type e() {
    return b;
  }

  @Override
  public final boolean equals(Object o) {
    // Compares by the stored Type, not by class, so an anonymous subclass equals a token built
    // from the same Type.
    return o instanceof a_2 && $Gson$Types.equals(b, ((a_2<?>) o).b);
  }

  @Override
  public final int hashCode() {
    return c;
  }

  @Override
  public final String toString() {
    return $Gson$Types.typeToString(b);
  }

  a_2(Type type) {
    this.b = $Gson$Types.canonicalize(com.google.gson.internal.$Gson$Preconditions.checkNotNull(type));
    this.a = (Class<? super T>) $Gson$Types.getRawType(this.b);
    this.c = this.b.hashCode();
  }
}
