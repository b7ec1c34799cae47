package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.InflateException;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Tags become items through the factory, or else by reflection on a class name. Child items are
 * handed to InflateCallback.addChild.
 */
public class LayoutInflater<T, P extends LayoutInflater.InflateCallback<T>> {

	public static interface ItemFactory<T> {
		T createItem(String name, Context appContext, AttributeSet attrs);
	}

	public static interface InflateCallback<T> {
		void addChild(T item);

		void finishInflate();
	}

	private final Context context;
	private String defaultPackage;
	private ItemFactory<T> factory;
	private final HashMap<String, Constructor<? extends T>> constructorCache = new HashMap<String, Constructor<? extends T>>();

	public LayoutInflater(Context context) {
		this(context, null, null);
	}

	public LayoutInflater(Context context, String defaultPackage, ItemFactory<T> factory) {
		this.context = context;
		this.defaultPackage = defaultPackage;
		this.factory = factory;
	}

	public void setFactory(ItemFactory<T> factory) {
		this.factory = factory;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Inflate an item from an XML resource.
	 * If path is not empty, the element reached by following its tag names
	 * from the document root is inflated.
	 * If attachToRoot is true or the element is &lt;merge /&gt;, the element
	 * itself is not created and its children are added to root.
	 * 
	 * @param resource resource that locates the XML file to be inflated
	 * @param root optional callback for the suggested parent instance
	 * @param attachToRoot true if the element must be attached to the suggested
	 *            parent; false otherwise
	 * @param path tag names leading to the element to inflate
	 * @return the element(s) constructed by the inflater
	 * @throws Exception custom exception for errors
	 */
	public T inflate(int resource, P root, boolean attachToRoot, String... path) throws Exception {
		XmlResourceParser parser = getContext().getResources().getXml(resource);
		try {
			return parse(parser, root, attachToRoot, path);
		} finally {
			parser.close();
		}
	}

	public T parse(XmlPullParser parser, P root, boolean attachToRoot, String... path) throws Exception {
		T result = (T) root;
		// outterDepth is the depth at which path[outterDepth - 1] must match. With path {"a","b"}:
		// "a" at depth 1 gives 2, "b" at depth 2 gives 3 > 2, so "b" is inflated. An empty path
		// inflates the first top-level tag.
		int outterDepth = 1;
		AttributeSet attrs;
		int type;

		while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
			if (type != XmlPullParser.START_TAG)
				continue;
			int depth = parser.getDepth();
			if (depth > outterDepth) {
				// Skip children of tags that are not on the path
				continue;
			} else if (depth < outterDepth) {
				// Back at a shallower level, continue matching from there
				outterDepth = depth;
			}
			final String name = parser.getName();
			// Follow the tag names of path down to the target element
			if (0 != path.length && !name.equals(path[outterDepth - 1]))
				continue;
			outterDepth++;
			if (outterDepth <= path.length)
				continue;
			// At the time we reach the point, we have the target XmlPullParser.START_TAG
			attrs = Xml.asAttributeSet(parser);

			T item = (T) root;
			// A null root throws here whenever attachToRoot is true, not only for merge.
			if (attachToRoot || "merge".equals(name)) {
				// Ignore the element itself -- attached or <merge /> -- and
				// skip creating the resulting item
				if (null == root) {
					throw new InflateException("<merge /> can be used only with a valid root");
				}
			} else { // Typical case, root is a legit iterm.
				item = createItem(name, attrs);
				if (null != root) {
					root.addChild(item);
				} else { // Not attached -> the result must be the item tag
					result = item;
				}
			}
			// Parse the children into the item
			parseChildren(parser, item, attrs);
			// Only the first matching element is inflated. If none matches, result stays root,
			// which may be null.
			break;
		}
		return result;
	}

	final protected void parseChildren(final XmlPullParser parser, T item, final AttributeSet attrs) throws Exception {
		final int depth = parser.getDepth();
		int type;

		// Each child subtree is consumed by createFromParser, so this loop sees only direct
		// children. It stops at the END_TAG of the starting depth. An item with child tags must
		// implement InflateCallback, or the cast throws ClassCastException.
		while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
		        && type != XmlPullParser.END_DOCUMENT) {
			if (type != XmlPullParser.START_TAG)
				continue;
			((InflateCallback<T>) item).addChild(createFromParser(parser, attrs));
		}
		// finishInflate runs after every child has been added.
		if (item instanceof InflateCallback<?>) {
			((InflateCallback<T>) item).finishInflate();
		}
	}

	protected T createFromParser(final XmlPullParser parser, final AttributeSet attrs) throws Exception {
		final T item = createItem(parser.getName(), attrs);
		// attrs reads from the parser's current tag, so the same object serves every nested
		// element.
		parseChildren(parser, item, attrs);
		return item;
	}

	protected final T createItem(String name, AttributeSet attrs) throws Exception {
		try {
			T item = null;
			if (null != factory) {
				item = factory.createItem(name, context, attrs);
			}
			if (null == item) {
				// Names without a dot get defaultPackage as prefix. When defaultPackage is null,
				// the bare name is loaded.
				if (-1 == name.indexOf('.'))
					item = loadItem(name, defaultPackage, attrs);
				else
					item = loadItem(name, null, attrs);
			}
			return item;
		} catch (Exception e) {
			if (Logger2.isLoggable("Inflater", Log.WARN))
				Logger2.warn("Inflater", "createItemFromTag(" + name + ")", e);
			// The error is logged here and rethrown, so inflate fails as a whole.
			throw e;
		}
	}

	private T loadItem(String name, String prefix, AttributeSet attrs) throws Exception {
		// The cache is keyed by the tag name as written, so each name's class and constructor are
		// resolved once per inflater.
		Constructor<? extends T> itemConstructor = constructorCache.get(name);
		if (null == itemConstructor) {
			Class<? extends T> itemClass = (Class<? extends T>) context.getClassLoader().loadClass(null != prefix ? prefix + "."
			        + name : name);
			itemConstructor = getItemConstructor(itemClass);
			constructorCache.put(name, itemConstructor);
		}
		return newItem(itemConstructor, attrs);
	}

	/** Try to get a constructor (Context, AttributeSet) then (Context) then (). */
	private Constructor<? extends T> getItemConstructor(Class<? extends T> itemClass) throws Exception {
		try {
			return itemClass.getConstructor(Context.class, AttributeSet.class);
		} catch (Exception e) {
			Logger2.debug("Inflater", "getConstructor(Context, AttributeSet)", e);
		}
		try {
			return itemClass.getConstructor(Context.class);
		} catch (Exception e) {
			Logger2.debug("Inflater", "getConstructor(Context)", e);
		}
		return itemClass.getConstructor();
	}

	/** Instantiate the item with the arguments its constructor takes. */
	private T newItem(Constructor<? extends T> itemConstructor, AttributeSet attrs) throws Exception {
		Class<?>[] paramTypes = itemConstructor.getParameterTypes();
		// The parameter count identifies which constructor getItemConstructor picked, and so which
		// arguments to pass.
		switch (paramTypes.length) {
		case 2:
			return itemConstructor.newInstance(context, attrs);
		case 1:
			return itemConstructor.newInstance(context);
		}
		return itemConstructor.newInstance();
	}
}
