package io.appwrite;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

import unnamed.QueryFormatter;

/**
 * A query made of a method, an optional attribute and optional values.
 */
public final class Query {
   public static final Companion Companion = new Companion();
   private final String method;
   private final String attribute;
   private final List<Object> values;

   public Query(String method, String attribute, List<? extends Object> values) {
      this.method = method;
      this.attribute = attribute;
      // The list is stored as passed, so later changes by the caller show through getValues.
      this.values = (List<Object>) values;
   }

   // Bits 2 and 4 of the mask leave out the attribute and the values.
   public Query(String method, String attribute, List values, int mask, DefaultConstructorMarker marker) {
      // For example, mask 6 drops both the attribute and the values, and mask 0 keeps both. The
      // marker is ignored.
      this(method, (mask & 2) != 0 ? null : attribute, (mask & 4) != 0 ? null : values);
   }

   public final String getMethod() {
      return this.method;
   }

   public final String getAttribute() {
      return this.attribute;
   }

   public final List<Object> getValues() {
      return this.values;
   }

   @Override
   public String toString() {
      // The text form comes entirely from QueryFormatter.
      return QueryFormatter.format(this);
   }

   /** The companion object. */
   public static final class Companion {
      private Companion() {
      }
   }
}
