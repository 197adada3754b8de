package dev.sytevel.vextent.core.syntax;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A pattern registry indexed by the first literal word of each pattern.
 * <p>
 * Candidate selection is O(patterns sharing the first word, plus those whose first
 * element is not literal). Within a group, more-literal variants sort first so the
 * most specific syntax wins.
 */
public final class Index<T> {
	
	public static final class Entry<T> {
		public final T def;
		public final Pattern pattern;
		public final List<Object> variant;
		public final int literals;
		
		/**
		 * The count of literal words orders variants within a bucket.
		 */
		Entry(T def, Pattern pattern, List<Object> variant) {
			this.def = def;
			this.pattern = pattern;
			this.variant = variant;
			int n = 0;
			for (Object o : variant) if (o instanceof String) n++;
			this.literals = n;
		}
	}
	
	private final Map<String, List<Entry<T>>> byWord = new HashMap<>();
	private final List<Entry<T>> wild = new ArrayList<>();
	/**
	 * Identity keys keep distinct but equal definitions apart.
	 */
	private final Map<T, List<Entry<T>>> owned = new IdentityHashMap<>();
	
	public void add(T def, Pattern p) {
		List<Entry<T>> mine = new ArrayList<>();
		for (List<Object> v : p.variants) {
			Entry<T> e = new Entry<>(def, p, v);
			mine.add(e);
			// An empty variant is tracked for removal but never indexed, so it is never a
			// candidate.
			if (v.isEmpty()) continue;
			List<Entry<T>> list = (v.get(0) instanceof String w)
					? byWord.computeIfAbsent(w, k -> new ArrayList<>())
					: wild;
			// insert keeping descending literal count (stable among equals)
			int i = 0;
			while (i < list.size() && list.get(i).literals >= e.literals) i++;
			list.add(i, e);
		}
		owned.put(def, mine);
	}
	
	public void remove(T def) {
		List<Entry<T>> mine = owned.remove(def);
		if (mine == null) return;
		for (Entry<T> e : mine) {
			// The entry's first word is not stored, so every word bucket is scanned. Emptied
			// buckets stay, so words() may still list them.
			for (List<Entry<T>> l : byWord.values()) l.remove(e);
			wild.remove(e);
		}
	}
	
	public List<Entry<T>> candidates(String firstWord) {
		List<Entry<T>> a = firstWord == null ? null : byWord.get(firstWord);
		// A null first word matches only the wild entries.
		if (a == null && wild.isEmpty()) return Collections.emptyList();
		List<Entry<T>> out = new ArrayList<>((a == null ? 0 : a.size()) + wild.size());
		if (a != null) out.addAll(a);
		// Word matches come before wild entries, and each group keeps its sorted order.
		out.addAll(wild);
		return out;
	}
	
	/**
	 * This returns the live internal list.
	 */
	public List<Entry<T>> wild() { return wild; }
	public Set<String> words() { return byWord.keySet(); }
	public Collection<T> all() { return new ArrayList<>(owned.keySet()); }
	public int size() { return owned.size(); }
}
