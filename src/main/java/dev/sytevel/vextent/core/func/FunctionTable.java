package dev.sytevel.vextent.core.func;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Overload registry keyed on the lower-cased qualified name.
 *
 * <p>A monotonic {@link #version} is bumped on every change so compiled call-sites can
 * cache their resolution and revalidate with a single compare.
 */
public final class FunctionTable {

	private final ConcurrentHashMap<String, List<Fn>> byKey = new ConcurrentHashMap<>();
	public volatile int version;

	public synchronized void register (Fn f) {
		String key = f.qualified().toLowerCase(Locale.ROOT);
		// Copy-on-write: stored lists are immutable copies, so lock-free lookup readers always see
		// a complete list.
		List<Fn> l = new ArrayList<>(byKey.getOrDefault(key, List.of()));
		// Replace an identical overload (same arg types) rather than stacking duplicates.
		l.removeIf(x -> x.params.length == f.params.length && sameTypes(x, f));
		l.add(f);
		byKey.put(key, List.copyOf(l));
		version++;
	}

	private static boolean sameTypes (Fn a, Fn b) {
		for (int i = 0; i < a.params.length; i++)
			if (a.params[i].type() != b.params[i].type() || a.params[i].plural() != b.params[i].plural()) return false;
		return true;
	}

	/** Unregister every function matching the predicate. */
	public synchronized void unregisterWhere (Predicate<Fn> p) {
		for (Map.Entry<String, List<Fn>> e : new ArrayList<>(byKey.entrySet())) {
			List<Fn> keep = new ArrayList<>(e.getValue());
			keep.removeIf(p);
			if (keep.isEmpty()) byKey.remove(e.getKey());
			else byKey.put(e.getKey(), List.copyOf(keep));
		}
		// The version is bumped even when nothing matched.
		version++;
	}

	/**
	 * Lower-cases the key to match register; the returned list is immutable.
	 */
	public List<Fn> lookup (String key) { return byKey.getOrDefault(key.toLowerCase(Locale.ROOT), Collections.emptyList()); }

	/**
	 * A live view of the keys, not a snapshot.
	 */
	public Collection<String> names() { return byKey.keySet(); }

	public List<Fn> all() {
		List<Fn> l = new ArrayList<>();
		for (List<Fn> x : byKey.values())
			l.addAll(x);
		l.sort(Comparator.comparing(Fn::qualified));
		return l;
	}

	/** Whether any function is registered in the given namespace. */
	public boolean hasNamespace (String ns) {
		// The trailing dot keeps "std" from matching keys under "stdx.".
		String p = ns.toLowerCase(Locale.ROOT) + ".";
		for (String k : byKey.keySet())
			if (k.startsWith(p)) return true;
		return false;
	}
}
