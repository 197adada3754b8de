/*
 * Compiles a pattern string into every concrete variant, each a flat sequence of lowercased
 * literal words and Slot objects. compile drives a one-pass recursive Parser whose cursor i and
 * slot list are shared by all nesting levels. Each %...% creates one Slot numbered in source
 * order, so slot indexes belong to the pattern and a variant may skip some: "give [%number%]
 * %item%" gives [give, slot 0, slot 1] and [give, slot 1].
 */
package dev.sytevel.vextent.core.syntax;

import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Expanded at compile time into every concrete sequence of words and slots:
 * {@code (2|3)} becomes two variants, {@code [x]} becomes one with and one without.
 */
public final class Pattern {

   public final String source;
   /**
    * Each element is either a lowercased String word or a Slot; variants are not deduplicated, so
    * "(a|a)" yields two equal entries.
    */
   public final List<List<Object>> variants;
   public final int slotCount;
   /**
    * A slot inside an optional or alternative is listed here even though some variants omit it.
    */
   public final Slot[] slots;

   private Pattern(String s, List<List<Object>> v, Slot[] slots) {
      this.source = s;
      this.variants = v;
      this.slots = slots;
      this.slotCount = slots.length;
   }

   public static Pattern compile(String src) {
      Parser p = new Parser(src);
      List<List<Object>> v = p.parseSeq(false);
      if (p.i < src.length()) {
         throw new IllegalArgumentException("Unexpected '" + src.charAt(p.i) + "' in pattern: " + src);
      }
      // The check runs on the fully built expansion, so the whole cross product exists first;
      // "(a|b) (c|d)" already makes 4 variants.
      if (v.size() > 512) {
         throw new IllegalArgumentException("Pattern expands to too many variants: " + src);
      }
      return new Pattern(src, v, p.slots.toArray(new Slot[0]));
   }

   private static final class Parser {
      final String s;
      int i = 0;
      final List<Slot> slots = new ArrayList<>();

      Parser(String s) {
         this.s = s;
      }

      /**
       * out holds the variants of the alternative being built and alts the finished ones; a '|'
       * moves out into alts and starts a fresh one. The result has at least one variant, and "()"
       * gives one empty variant.
       */
      List<List<Object>> parseSeq(boolean inGroup) {
         List<List<Object>> out = new ArrayList<>();
         out.add(new ArrayList<>());
         List<List<Object>> alts = new ArrayList<>();
         while (i < s.length()) {
            char c = s.charAt(i);
            if (c == ' ') {
               i++;
               continue;
            }
            // The bracket is left unconsumed and its kind unchecked; the caller compares it with
            // its opener, so "[a)" fails as an unclosed [.
            if (c == ')' || c == ']') {
               if (!inGroup) {
                  throw new IllegalArgumentException("Unbalanced '" + c + "' in pattern: " + s);
               }
               break;
            }
            if (c == '|') {
               if (!inGroup) {
                  throw new IllegalArgumentException("'|' outside group in pattern: " + s);
               }
               alts.addAll(out);
               out = new ArrayList<>();
               out.add(new ArrayList<>());
               i++;
               continue;
            }
            List<List<Object>> piece;
            if (c == '%') {
               int e = s.indexOf('%', i + 1);
               if (e < 0) {
                  throw new IllegalArgumentException("Unclosed % in pattern: " + s);
               }
               String spec = s.substring(i + 1, e);
               i = e + 1;
               // "%amount:number%" gives slot name "amount" and type name "number"; with no colon
               // the name stays null.
               String tname = spec, sname = null;
               int col = spec.indexOf(':');
               if (col >= 0) {
                  sname = spec.substring(0, col);
                  tname = spec.substring(col + 1);
               }
               Type t = Types.byName(tname);
               if (t == null) {
                  throw new IllegalArgumentException("Unknown type '" + tname + "' in pattern: " + s);
               }
               Slot slot = new Slot(slots.size(), sname, t, Types.isPlural(tname));
               slots.add(slot);
               piece = List.of(List.of(slot));
            } else if (c == '[') {
               i++;
               List<List<Object>> inner = parseSeq(true);
               if (i >= s.length() || s.charAt(i) != ']') {
                  throw new IllegalArgumentException("Unclosed [ in pattern: " + s);
               }
               i++;
               // The empty alternative comes last, so "[x]" expands to the variant with x first
               // and the one without second.
               piece = new ArrayList<>(inner);
               piece.add(new ArrayList<>()); // optional = omittable alternative
            } else if (c == '(') {
               i++;
               List<List<Object>> inner = parseSeq(true);
               if (i >= s.length() || s.charAt(i) != ')') {
                  throw new IllegalArgumentException("Unclosed ( in pattern: " + s);
               }
               i++;
               piece = inner;
            } else {
               int j = i;
               while (j < s.length() && " %[]()|".indexOf(s.charAt(j)) < 0) {
                  j++;
               }
               piece = List.of(List.of(s.substring(i, j).toLowerCase(Locale.ROOT)));
               i = j;
            }
            // cross product
            List<List<Object>> next = new ArrayList<>();
            // With out [[give]] and piece [[x], []] from "[x]", next becomes [[give, x], [give]];
            // a piece with n variants multiplies the count by n.
            for (List<Object> a : out) {
               for (List<Object> b : piece) {
                  List<Object> m = new ArrayList<>(a);
                  m.addAll(b);
                  next.add(m);
               }
            }
            out = next;
         }
         alts.addAll(out);
         return alts;
      }
   }

   /**
    * Gives the variant's leading literal word, or null when the variant is empty or starts with a
    * Slot; it reads only its argument.
    */
   public String firstWord(List<Object> variant) {
      if (variant.isEmpty()) {
         return null;
      }
      return variant.get(0) instanceof String s ? s : null;
   }
}
