/*
 * Identifies one capture device by a type code, a guid string and a display name, and converts it
 * to and from org.json objects. Each public TYPE_ code adds an interface code from the nested Type
 * class to a product code, so both parts share one int. NONE is a shared instance with the unknown
 * type and empty strings. equals and hashCode compare all three fields and call methods on guid
 * and name, so both must be non-null.
 */
package com.belvomex.capture.types;

import com.belvomex.json.JsonObject;

import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class Device implements JsonObject {

  // Product codes fit in the low 16 bits and INTERFACE_BLUETOOTH is 0x00030000, so the sum never
  // carries between parts. TYPE_CHS_7 is 0x00030001 and TYPE_D750 is 0x0003000C.
  public static final int TYPE_CHS_7 = Type.INTERFACE_BLUETOOTH + Type.PRODUCT_CHS_7;
  public static final int TYPE_CHS_7X = Type.INTERFACE_BLUETOOTH + Type.PRODUCT_CHS_7X;
  public static final int TYPE_CRS_9 = Type.INTERFACE_BLUETOOTH + Type.PRODUCT_CRS_9;
  public static final int TYPE_CHS_7XI = Type.INTERFACE_BLUETOOTH + Type.PRODUCT_CHS_7XI;
  public static final int TYPE_CHS_8CI = Type.INTERFACE_BLUETOOTH + Type.PRODUCT_CHS_8CI;
  public static final int TYPE_CHS_8QI = Type.INTERFACE_BLUETOOTH + Type.PRODUCT_CHS_8QI;
  public static final int TYPE_UNKNOWN = Type.INTERFACE_NONE + Type.PRODUCT_UNKNOWN;
  // TYPE_UNKNOWN is a compile-time constant equal to 0, so this instance does not depend on being
  // declared before the later TYPE_ fields.
  public static final Device NONE = new Device(TYPE_UNKNOWN, "", "");
  public static final int TYPE_D700 = Type.INTERFACE_BLUETOOTH + Type.PRODUCT_D700;
  public static final int TYPE_D730 = Type.INTERFACE_BLUETOOTH + Type.PRODUCT_D730;
  public static final int TYPE_D750 = Type.INTERFACE_BLUETOOTH + Type.PRODUCT_D750;

  public final int type;
  public final String guid;
  public final String name;

  public Device(int type, String guid, String name) {
    this.type = type;
    this.guid = guid;
    this.name = name;
  }

  // All three keys must be present, or org.json's getInt or getString throws a JSONException.
  public static Device valueOf(JSONObject jsonObject) {
    return new Device(
        jsonObject.getInt("type"),
        jsonObject.getString("guid"),
        jsonObject.getString("name")
    );
  }

  @Override public int hashCode() {
    int result = type;
    result = 31 * result + guid.hashCode();
    result = 31 * result + name.hashCode();
    return result;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Device device = (Device) o;

    if (type != device.type) return false;
    if (!guid.equals(device.guid)) return false;
    return name.equals(device.name);
  }

  @Override public JSONObject toJsonObject() {
    JSONObject out = new JSONObject();
    out.put("name", this.name);
    out.put("guid", this.guid);
    out.put("type", this.type);
    return out;
  }

  public int getType() {
    return type;
  }

  public String getGuid() {
    return guid;
  }

  public String getName() {
    return name;
  }

  // Holds the private product and interface codes that the public TYPE_ constants combine.
  private static class Type {

    private static final int PRODUCT = 0x0000;
    private static final int PRODUCT_UNKNOWN = PRODUCT + 0x0000;
    private static final int PRODUCT_CHS_7 = PRODUCT + 0x0001;
    private static final int PRODUCT_CHS_7X = PRODUCT + 0x0002;
    private static final int PRODUCT_CRS_9 = PRODUCT + 0x0003;
    private static final int PRODUCT_CHS_7XI = PRODUCT + 0x0004;
    private static final int PRODUCT_SOFTSCAN = PRODUCT + 0x0005;
    private static final int PRODUCT_CHS_8CI = PRODUCT + 0x0006;
    private static final int PRODUCT_CHS_8QI = PRODUCT + 0x0007;
    private static final int PRODUCT_S840 = PRODUCT + 0x0008;
    private static final int PRODUCT_D700 = PRODUCT + 0x0009;
    private static final int PRODUCT_D730 = PRODUCT + 0x000A;
    @SuppressWarnings("unused")
    private static final int PRODUCT_D740 = PRODUCT + 0x000B;
    private static final int PRODUCT_D750 = PRODUCT + 0x000C;
    @SuppressWarnings("unused")
    private static final int PRODUCT_D760 = PRODUCT + 0x000D;
    @SuppressWarnings("unused")
    private static final int PRODUCT_S700 = PRODUCT + 0x000E;
    @SuppressWarnings("unused")
    private static final int PRODUCT_S730 = PRODUCT + 0x000F;
    @SuppressWarnings("unused")
    private static final int PRODUCT_S740 = PRODUCT + 0x0010;
    @SuppressWarnings("unused")
    private static final int PRODUCT_S760 = PRODUCT + 0x0011;

    private static final int INTERFACE = 16;
    private static final int INTERFACE_NONE = 0x0000;
    /**
     * Equals 3 shifted left by 16 bits, the value of INTERFACE, which keeps it above every product
     * code.
     */
    private static final int INTERFACE_BLUETOOTH = 0x00030000;

    /**
     * Throws so the constants holder cannot be instantiated, even through reflection on this
     * constructor.
     */
    private Type() {
      throw new UnsupportedOperationException(getClass().getSimpleName() + " is a constants "
                                                  + "class. Do not instantiate.");
    }
  }
}
