/*
 * Holds one parameter value as bytes, together with the name of their encoding. Equality and
 * hashing depend on the name alone.
 */
package com.norlator.tworkbench.ttman.server.api;

public class Parameter {
  String name;
  String encoding;
  byte[] encodedValue;
  
  public Parameter(String name, String encoding, byte[] encodedValue) {
    super();
    this.name = name;
    this.encoding = encoding;
    this.encodedValue = encodedValue;
  }

  public String getName() {
    return name;
  }

  public String getEncoding() {
    return encoding;
  }

  public byte[] getEncodedValue() {
    return encodedValue;
  }
  
  @Override
  public int hashCode() {
    return name != null ? name.hashCode() : -1;
  }
  
  @Override
  public boolean equals(Object obj) {
    // Parameters with the same name are equal whatever their encoding or value, so two named "x"
    // collapse to one in a HashSet. A null name is equal to nothing, not even itself.
    if ((obj instanceof Parameter) && (name != null)) {
      return name.equals(((Parameter) obj).name);
    }
    return false;
  }
  
  
}
