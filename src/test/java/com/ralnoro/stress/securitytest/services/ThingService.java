/*
 * Keeps things in a ConcurrentHashMap keyed by their key, using plain map operations and no checks
 * of its own. All access control comes from the @Security annotations. The single-object methods
 * carry the bare annotation, while listThings and deleteThings name Thing.class.
 */
package com.ralnoro.stress.securitytest.services;

import com.ralnoro.stress.security.Security;
import com.ralnoro.stress.securitytest.bean.Thing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.transaction.annotation.Transactional;

/** A service whose methods carry the Security annotation, keeping its things in memory. */
public class ThingService {

	private final Map<Integer, Thing> things = new ConcurrentHashMap<Integer, Thing>();

	@Security
	@Transactional
	public Thing createThing(Thing thing) {
		things.put(thing.getKey(), thing);
		return thing;
	}

	@Security
	public Thing getThing(int key) {
		return things.get(key);
	}

	@Security(Thing.class)
	public List<Thing> listThings(List<Integer> keys) {
		List<Thing> out = new ArrayList<Thing>();
		for (Integer key : keys) {
			// A missing key adds null; the loop does not skip it, so the list has one entry per
			// key.
			out.add(things.get(key));
		}
		return out;
	}

	@Security
	@Transactional
	public Thing updateThing(Thing thing) {
		// Returns the thing previously stored under that key, or null if there was none.
		return things.put(thing.getKey(), thing);
	}

	@Security(Thing.class)
	@Transactional
	public int deleteThings(List<Integer> keys) {
		for (Integer key : keys) {
			// Removal ignores absent keys. The count is keys.size(), so duplicates and absent keys
			// are counted too; for example, [5, 5] gives 2.
			things.remove(key);
		}
		return keys.size();
	}
}
