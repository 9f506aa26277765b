// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapPrimitive: a simple value of a SOAP
// response; toString() gives its text.
package org.ksoap2.serialization;

public class SoapPrimitive {
    public final String namespace;
    public final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
