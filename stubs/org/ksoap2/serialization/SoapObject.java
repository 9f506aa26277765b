// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapObject: a SOAP request, the method
// element with its parameters.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    final String namespace;
    final String name;
    final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /**
     * Only this overload exists; ksoap2 also has addProperty(name, value).
     */
    public SoapObject addProperty(PropertyInfo property) {
        properties.add(property);
        return this;
    }

    public String getName() {
        return name;
    }
}
