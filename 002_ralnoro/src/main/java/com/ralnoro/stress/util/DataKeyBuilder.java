package com.ralnoro.stress.util;

import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;
import com.ralnoro.stress.rest.services.KeyService.KeyPrefix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DataKeyBuilder {
	public static final String DATA_KEY_SEPARATOR = "@";
	public static final HierarchyCategoryCode[] ALL_HIER_CODES = { HierarchyCategoryCode.CUSTOM,
			HierarchyCategoryCode.ORG, HierarchyCategoryCode.ENTITY, HierarchyCategoryCode.SCENARIO,
			HierarchyCategoryCode.TIME };
	public static final HierarchyCategoryCode[] ALL_BUT_SCENARIO_HIER_CODES = { HierarchyCategoryCode.CUSTOM,
			HierarchyCategoryCode.ORG, HierarchyCategoryCode.ENTITY, HierarchyCategoryCode.TIME };
	public static final HierarchyCategoryCode[] ALL_BUT_TIME_HIER_CODES = { HierarchyCategoryCode.CUSTOM,
			HierarchyCategoryCode.ORG, HierarchyCategoryCode.ENTITY, HierarchyCategoryCode.SCENARIO };
	public static final HierarchyCategoryCode[] ALL_BUT_SCENARIO_TIME_HIER_CODES = { HierarchyCategoryCode.CUSTOM,
			HierarchyCategoryCode.ORG, HierarchyCategoryCode.ENTITY };

	public static final HierarchyCategoryCode[] TIME_AND_ENTITY_HIER_CODES = { HierarchyCategoryCode.TIME,
			HierarchyCategoryCode.ENTITY };

	private static final int KEY_SIZE_INCREMENT = 10;

	private int keysCount = 0;
	private String[] keys;
	private int[] keysOrder;
	private HierarchyCategoryCode[] hierCodes;

	public DataKeyBuilder() {
	}

	public DataKeyBuilder(int size) {
		keys = new String[size];
		keysOrder = new int[size];
		hierCodes = new HierarchyCategoryCode[size];
	}

	public int push(DataKeyBuilder otherBuilder) {
		final int origKeysCount = keysCount;
		final String[] otherKeys = otherBuilder.keys;
		final HierarchyCategoryCode[] otherCodes = otherBuilder.hierCodes;
		for (int i = 0; i < otherBuilder.keysCount; i++) {
			push(otherKeys[i], otherCodes[i]);
		}
		return origKeysCount;
	}

	/**
	 * Keys are trimmed and upper-cased before the duplicate check and storing, so "a" after "A" is
	 * not stored again. A null or empty key is only logged; a null key then fails at the trim.
	 */
	public int push(String likey, HierarchyCategoryCode code) {
		ensureSize();
		if (code == null) {
			System.out.println("Tried to set a null code for likey = " + likey);
		}
		if (likey == null || likey.isEmpty()) {
			System.out.println("Tried to set a null likey with code = " + code);
		}
		likey = likey.trim().toUpperCase();
		for (int j = 0; j < keysCount; j++) {
			final String key = keys[j];
			if (key.equals(likey)) {
				return keysCount;
			}
		}
		keys[keysCount] = likey;
		hierCodes[keysCount] = code;
		// ensure the order of keys is alphabetic
		int sortIdx;
		// keysOrder holds indexes into keys, sorted by key text; this finds the first slot whose
		// key is not smaller, so an equal key goes before the existing one.
		for (sortIdx = 0; sortIdx < keysCount; sortIdx++) {
			if (likey.compareTo(keys[keysOrder[sortIdx]]) <= 0) {
				break;
			}
		}
		// Shift the later slots right by one to open the insertion slot; ensureSize has already
		// left room at index keysCount.
		for (int afterIdx = keysCount; afterIdx > sortIdx; afterIdx--) {
			keysOrder[afterIdx] = keysOrder[afterIdx - 1];
		}
		keysOrder[sortIdx] = keysCount;
		keysCount++;
		// index of added likey
		return keysCount - 1;
	}

	public void pop(int... popLevel) {
		// With an argument, pops back down to that count, e.g. count 5 and level 2 pops 3; without
		// one, pops a single key. A level above the count pops nothing.
		int popCount = popLevel.length > 0 ? keysCount - popLevel[0] : 1;
		while (popCount-- > 0) {
			if (keysCount > 0) {
				// Keys are always appended, so the last pushed key sits at the highest index; its
				// slot in keysOrder is found and closed up.
				final int poppedKeyIdx = --keysCount;
				// remove this entry from keysOrder, where it is found at sortIdx
				int sortIdx = 0;
				for (; keysOrder[sortIdx] != poppedKeyIdx; sortIdx++) {
				}
				for (; sortIdx < keysCount; sortIdx++) {
					keysOrder[sortIdx] = keysOrder[sortIdx + 1];
				}
			}
		}
	}

	/**
	 * Rebuilds by re-pushing the surviving keys, so their indexes can change. The match
	 * upper-cases without trimming.
	 */
	public void remove(String likey) {
		if (keysCount > 0 && likey != null && !likey.isEmpty()) {
			String[] k = new String[keys.length];
			HierarchyCategoryCode[] c = new HierarchyCategoryCode[keys.length];
			likey = likey.toUpperCase();
			int newIdx = 0;
			for (int i = 0; i < keysCount; i++) {
				if (!keys[i].equals(likey)) {
					k[newIdx] = keys[i];
					c[newIdx] = hierCodes[i];
					newIdx++;
				}
			}
			clear();
			// The copies are packed at the front, so the first null marks the end of the
			// survivors.
			for (int i = 0; i < k.length; i++) {
				if (k[i] != null) {
					push(k[i], c[i]);
				}
			}
		}
	}

	/**
	 * Generates the key from the keys in this object whose code is among the
	 * given codes. The keys are joined in alphabetic order, with a TIME key
	 * placed in front of the keys collected before it.
	 *
	 * @param codes which subset of the codes to generate, or null for all.
	 * @return the generated key, or null if no key matches.
	 */
	public String generate(HierarchyCategoryCode... codes) {
		String key = null;
		for (int sortIdx = 0; sortIdx < keysCount; sortIdx++) {
			final int keyIdx = keysOrder[sortIdx];
			if (useKey(keyIdx, codes)) {
				if (key == null) {
					key = keys[keyIdx];
				} else if (hierCodes[keyIdx] == HierarchyCategoryCode.TIME) {
					key = keys[keyIdx] + DATA_KEY_SEPARATOR + key;
				} else {
					key += DATA_KEY_SEPARATOR + keys[keyIdx];
				}
			}
		}
		return key;
	}

	private boolean useKey(int idx, HierarchyCategoryCode[] codes) {
		// A call with no codes passes an empty array, which matches nothing; only an explicit null
		// matches every key.
		if (codes == null) {
			return true;
		}
		for (final HierarchyCategoryCode code : codes) {
			if (hierCodes[idx] == code) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Grows all three arrays together by KEY_SIZE_INCREMENT, which also allocates them the first
	 * time for the no-argument constructor.
	 */
	private void ensureSize() {
		final int keysLength = keys == null ? 0 : keys.length;
		if (keysCount + 1 > keysLength) {
			String[] newKeys = new String[keysLength + KEY_SIZE_INCREMENT];
			int[] newKeysOrder = new int[keysLength + KEY_SIZE_INCREMENT];
			HierarchyCategoryCode[] newHierCodes = new HierarchyCategoryCode[keysLength + KEY_SIZE_INCREMENT];
			for (int i = 0; i < keysLength; i++) {
				newKeys[i] = keys[i];
				newKeysOrder[i] = keysOrder[i];
				newHierCodes[i] = hierCodes[i];
			}
			keys = newKeys;
			keysOrder = newKeysOrder;
			hierCodes = newHierCodes;
		}
	}

	/**
	 * Only resets the count; the old entries stay in the arrays until they are overwritten.
	 */
	public void clear() {
		keysCount = 0;
	}

	public String getTimeKey() {
		return this.getKey(HierarchyCategoryCode.TIME);
	}

	public String getEntityKey() {
		return this.getKey(HierarchyCategoryCode.ENTITY);
	}

	public String getScenarioKey() {
		return this.getKey(HierarchyCategoryCode.SCENARIO);
	}

	/**
	 * Returns the first key pushed with this code, in push order rather than sorted order, or null
	 * when there is none.
	 */
	private String getKey(HierarchyCategoryCode code) {
		String entityKey = null;
		for (int i = 0; i < keysCount; i++) {
			if (hierCodes[i].equals(code)) {
				entityKey = keys[i];
				break;
			}
		}
		return entityKey;
	}

	/**
	 * Returns the key at the given position of the key that generate() makes of all keys: a TIME
	 * key first, then the others in alphabetic order.
	 */
	public String getOrderedKey(int position) {
		return generate((HierarchyCategoryCode[]) null).split("\\" + DATA_KEY_SEPARATOR)[position];
	}

	/**
	 * Returns the number of keys.
	 */
	public int getLevel() {
		return keysCount;
	}

	public Collection<String> getKeys() {
		Collection<String> keys = new ArrayList<String>();
		for (int i = 0; i < keysCount; i++) {
			keys.add(this.keys[i]);
		}
		return keys;
	}

	public void init(String axisDatakey, List<String> timeKeys) {
		clear();
		push(axisDatakey, timeKeys);
	}

	/**
	 * The first element is always taken as TIME. The separator is escaped because split takes a
	 * regular expression.
	 */
	public int push(String datakey) {
		int origKeysCount = keysCount;
		String[] keys = datakey.split("\\" + DATA_KEY_SEPARATOR);
		push(keys[0], HierarchyCategoryCode.TIME);
		push(keys, 1);
		return origKeysCount;
	}

	public int push(String axisDatakey, List<String> timeKeys) {
		int origKeysCount = keysCount;
		String[] keys = axisDatakey.split("\\" + DATA_KEY_SEPARATOR);
		int idx = 0;
		// The leading element is treated as TIME only when it is listed in timeKeys; the check is
		// case-sensitive and made before upper-casing.
		if (timeKeys.contains(keys[0])) {
			push(keys[0], HierarchyCategoryCode.TIME);
			idx++;
		}
		push(keys, idx);
		return origKeysCount;
	}

	private void push(String[] keys, int idx) {
		// Elements starting with the scenario prefix become SCENARIO keys, all others CUSTOM; the
		// match runs after upper-casing.
		String scenPrefix = "_" + KeyPrefix.Scenario.getPrefix() + "_";
		while (idx < keys.length) {
			String key = keys[idx++].toUpperCase();
			if (key.startsWith(scenPrefix)) {
				push(key, HierarchyCategoryCode.SCENARIO);
			} else {
				push(key, HierarchyCategoryCode.CUSTOM);
			}
		}
	}

	public static String generate(String dataKeys, List<String> timeKeys, HierarchyCategoryCode... codes) {
		DataKeyBuilder dkb = new DataKeyBuilder();
		dkb.push(dataKeys, timeKeys);
		return dkb.generate(codes);
	}
}
