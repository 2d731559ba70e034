/*
 * Converts Java arrays, object or primitive, to and from JSON arrays by handing each element to an
 * adapter for the component type. The factory builds one only for array types that carry no
 * qualifier annotations, and wraps it so that a JSON null maps to a null array.
 */
package com.squareup.moshi;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class b_2 extends JsonAdapter<Object> {
  public static final JsonAdapter.Factory l = new JsonAdapter.Factory() {
    @Override public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
      Type elementType = Types.arrayComponentType(type);
      // Returning null lets Moshi try the next factory for types that are not arrays or that carry
      // annotations.
      if (elementType == null || !annotations.isEmpty()) return null;
      Class<?> elementClass = Types.getRawType(elementType);
      JsonAdapter<Object> elementAdapter = moshi.adapter(elementType);
      return new b_2(elementClass, elementAdapter).nullSafe();
    }
  };

  private final Class<?> elementClass;
  private final JsonAdapter<Object> elementAdapter;

  b_2(Class<?> componentType, JsonAdapter<Object> componentAdapter) {
    this.elementClass = componentType;
    this.elementAdapter = componentAdapter;
  }

  /**
   * The element count is unknown until the closing bracket, so values are first buffered in a list
   * and then copied into an array of the exact length. Array.set unwraps boxed values when the
   * component type is primitive.
   */
  @Override public Object fromJson(JsonReader reader) throws IOException {
    List<Object> list = new ArrayList<>();
    reader.beginArray();
    while (reader.hasNext()) {
      list.add(elementAdapter.fromJson(reader));
    }
    reader.endArray();
    Object array = Array.newInstance(elementClass, list.size());
    for (int i = 0; i < list.size(); i++) {
      Array.set(array, i, list.get(i));
    }
    return array;
  }

  @Override public void toJson(JsonWriter writer, Object value) throws IOException {
    writer.beginArray();
    for (int i = 0, size = Array.getLength(value); i < size; i++) {
      elementAdapter.toJson(writer, Array.get(value, i));
    }
    writer.endArray();
  }

  @Override public String toString() {
    return elementAdapter + ".array()";
  }
}
