package com.intel.security.vsm.sdk.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Enumerator over objects handed in through enqueue rather than discovered. Every queued object
 * has the scan type equal to this enumerator's name.
 */
public class PassiveContentEnumerator implements ContentEnumerator {
	private final String name;

	private final List<ScanObject> processed = new LinkedList<>();
	private final Queue<ScanObject> pending = new LinkedList<>();

	public PassiveContentEnumerator(String name) {
		this.name = name;
		LeakTracer.track(this, "PassiveContentEnumerator");
	}

	/**
	 * Rejects null and any object whose scan type differs from the name. Returns whether the
	 * object was queued.
	 */
	public synchronized boolean enqueue(ScanObject object) {
		if (null == object) {
			return false;
		}
		String type = object.getScanType();
		if (!type.equals(this.name)) {
			return false;
		}
		return pending.add(object);
	}

	@Override
	public void open() {
		return;
	}

	@Override
	public void reset() {
		return;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public float getProgress() {
		// Always reports 1, since nothing here is discovered over time.
		return 1;
	}

	@Override
	public synchronized boolean hasNext() {
		return !pending.isEmpty();
	}

	@Override
	public synchronized ScanObject next() {
		// Handed-out objects are kept in processed so rewind can replay them.
		ScanObject object = pending.poll();
		if (null != object) {
			processed.add(object);
		}
		return object;
	}

	@Override
	public synchronized void rewind() {
		// Objects not yet taken stay first; replayed ones follow in their original order.
		pending.addAll(processed);
		processed.clear();
	}

	@Override
	public String getDescription() {
		return "PassiveContentEnumerator";
	}

	/**
	 * Given a content enumerator, transforms it to a list of new content enumerators
	 * with ScanObjects grouped by scan type.
	 *
	 * @param source The source enumerator
	 * @param sourceTypes The source types that can be transformed.  Any types not in this list
	 *                    will be ignored; null accepts all types.
	 * @return List of passive content enumerators; each has a single ScanObject type.
	 */
	public static List<PassiveContentEnumerator> groupByName(ContentEnumerator source, List<String> sourceTypes) {
		Map<String,PassiveContentEnumerator> map = new HashMap<>();
		ScanObject object;

		source.open();

		while (null != (object = source.next())) {
			String type = object.getScanType();

			if (null != sourceTypes && !sourceTypes.contains(type)) {
				continue;
			}

			PassiveContentEnumerator enumerator = map.get(type);
			if (null == enumerator) {
				enumerator = new PassiveContentEnumerator(type);
				map.put(type, enumerator);
			}

			enumerator.enqueue(object);
		}

		source.reset();

		ArrayList<PassiveContentEnumerator> enumerators = new ArrayList<>();
		enumerators.addAll(map.values());
		return enumerators;
	}
}
