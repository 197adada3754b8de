/*
 * Inclusive range of longs in either direction, iterated lazily as boxed Long values; 5 to 2 has
 * size 4 and yields 5, 4, 3, 2.
 */
package dev.sytevel.vextent.core.value;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/** Lazy range "a to b" (inclusive, ascending or descending). */
public final class Range implements Iterable<Object> {

   public final long from;
   public final long to;

   public Range(long from, long to) {
      this.from = from;
      this.to = to;
   }

   public long size() {
      return to >= from ? to - from + 1 : from - to + 1;
   }

   @Override
   public Iterator<Object> iterator() {
      boolean up = to >= from;
      return new Iterator<>() {
         long cur = from;
         boolean done = false;

         @Override
         public boolean hasNext() {
            return !done;
         }

         @Override
         public Object next() {
            if (done) {
               throw new NoSuchElementException();
            }
            long v = cur;
            // Stopping on reaching to, not stepping past it, means at least one value is produced
            // and cur never moves beyond to, even at Long.MAX_VALUE.
            if (v == to) {
               done = true;
            } else {
               cur += up ? 1 : -1;
            }
            return v;
         }
      };
   }

   public boolean contains(long v) {
      return from <= to ? (v >= from && v <= to) : (v <= from && v >= to);
   }

   public List<Object> toList() {
      // Only the initial capacity is capped, at 1 << 20; the list still grows past it.
      List<Object> l = new ArrayList<>((int) Math.min(size(), 1 << 20));
      for (Object o : this) {
         l.add(o);
      }
      return l;
   }

   @Override
   public String toString() {
      return from + " to " + to;
   }
}
