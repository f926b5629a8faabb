// Part of the ksoap2 replacement (stubs/, see README): ksoap2 is not served here.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for ksoap2's SoapObject (stubs/: ksoap2 is not served here): an element with named
 * properties, in order. A property is a SoapObject or a SoapPrimitive in a reply, any value in a
 * request. An empty or nil element of a reply is an empty SoapObject named "anyType", so that it
 * reads back as "anyType{}".
 */
public class SoapObject {
	private final String namespace;
	private final String name;
	private final List<String> names = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public int getPropertyCount() {
		return values.size();
	}

	public String getPropertyName(int index) {
		return names.get(index);
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	/**
	 * The first property of that name; throws when there is none.
	 */
	public Object getProperty(String name) {
		int index = names.indexOf(name);
		if (index < 0)
			throw new RuntimeException("illegal property: " + name);
		return values.get(index);
	}

	public String getPropertyAsString(String name) {
		return getProperty(name).toString();
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(name).append("{");
		for (int i = 0; i < names.size(); i++)
			text.append(names.get(i)).append("=").append(values.get(i)).append("; ");
		return text.append("}").toString();
	}
}
