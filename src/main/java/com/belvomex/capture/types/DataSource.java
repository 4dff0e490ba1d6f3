/*
 * Describes one barcode symbology as a numeric id and a display name, with an optional status, and
 * converts it to and from org.json objects. The name is never passed in. The constructor always
 * looks it up in NAMES by id, so it can only come from that table or be "Unknown". equals and
 * hashCode cover all four fields, so a null status and a status of 0 give unequal objects.
 */
package com.belvomex.capture.types;

import com.belvomex.json.JsonObject;

import javax.annotation.Nullable;

import org.json.JSONObject;

@SuppressWarnings({"unused"})
public final class DataSource implements JsonObject {

  // Ids run 1 to 47, and each equals the index of its label in NAMES. A new symbology needs a
  // constant and a label at the same position.
  public static final int ID_AUSTRALIA_POST = 1;
  public static final int ID_AZTEC = 2;
  public static final int ID_BOOKLAND_EAN = 3;
  public static final int ID_BRITISH_POST = 4;
  public static final int ID_CANADA_POST = 5;
  public static final int ID_CHINESE_2OF5 = 6;
  public static final int ID_CODABAR = 7;
  public static final int ID_CODABLOCK_A = 8;
  public static final int ID_CODABLOCK_F = 9;
  public static final int ID_CODE_11 = 10;
  public static final int ID_CODE_39 = 11;
  public static final int ID_CODE_39_EXTENDED = 12;
  public static final int ID_CODE_39_TRIOPTIC = 13;
  public static final int ID_CODE_93 = 14;
  public static final int ID_CODE_128 = 15;
  public static final int ID_DATA_MATRIX = 16;
  public static final int ID_DUTCH_POST = 17;
  public static final int ID_EAN_8 = 18;
  public static final int ID_EAN_13 = 19;
  public static final int ID_EAN_128 = 20;
  public static final int ID_EAN_128_IRREGULAR = 21;
  public static final int ID_EAN_UCC_COMPOSITE_AB = 22;
  public static final int ID_EAN_UCC_COMPOSITE_C = 23;
  public static final int ID_GS1_DATABAR = 24;
  public static final int ID_GS1_DATABAR_LIMITED = 25;
  public static final int ID_GS1_DATABAR_EXPANDED = 26;
  public static final int ID_INTERLEAVED_2OF5 = 27;
  public static final int ID_ISBT_128 = 28;
  public static final int ID_JAPAN_POST = 29;
  public static final int ID_MATRIX_2OF5 = 30;
  public static final int ID_MAXICODE = 31;
  public static final int ID_MSI = 32;
  public static final int ID_PDF_417 = 33;
  public static final int ID_PDF_417_MICRO = 34;
  public static final int ID_PLANET = 35;
  public static final int ID_PLESSEY = 36;
  public static final int ID_POSTNET = 37;
  public static final int ID_QR_CODE = 38;
  public static final int ID_STANDARD_2OF5 = 39;
  public static final int ID_TELEPEN = 40;
  public static final int ID_TLC_39 = 41;
  public static final int ID_UPC_A = 42;
  public static final int ID_UPC_E0 = 43;
  public static final int ID_UPC_E1 = 44;
  public static final int ID_USPS_INTELLIGENT_MAIL = 45;
  public static final int ID_DIRECT_PART_MARKING = 46;
  public static final int ID_HAN_XIN = 47;
  // Status codes run 1 to 3. getStatus reports 0 when no status was given, which matches none of
  // them.
  public static final int STATUS_NOT_SUPPORTED = 1;
  public static final int STATUS_DISABLED = 2;
  public static final int STATUS_ENABLED = 3;
  // Index 0 holds the label for id 0, which has no constant. Every other entry lines up with the
  // ID_ constant of the same number, for example NAMES[38] is "QR Code".
  private static final String[] NAMES = {
      "None Specified", "Australia Post", "Aztec", "Bookland Ean", "British Post",
      "Canada Post", "Chinese 2of5", "Codabar", "Codablock A", "Codablock F", "Code 11",
      "Code 39", "Code 39 Extended", "Code 39 Trioptic", "Code 93", "Code 128",
      "Data Matrix", "Dutch Post", "EAN 8", "EAN 13", "EAN 128", "EAN 128 Irregular",
      "EAN UCC Composite AB", "EAN UCC Composite C", "GS1 Databar", "GS1 Databar Limited",
      "GS1 Databar Expanded", "Interleaved 2of5", "ISBT 128", "Japan Post", "Matrix 2of5",
      "Maxicode", "MSI", "PDF 417", "PDF 417 Micro", "Planet", "Plessey",
      "Postnet", "QR Code", "Standard 2of5", "Telepen", "TLC 39", "UPC A",
      "UPC E0", "UPC E1", "USPS Intelligent Mail", "Direct Part Marking", "Han Xin"
  };
  public final int id;
  // Always null, since the only constructor never takes a value for it.
  public final Integer flags;
  public final String name;
  public final Integer status;

  private DataSource(int id, @Nullable Integer status) {
    this.id = id;
    this.flags = null;
    this.name = getNameFromId(id);
    this.status = status;
  }

  public static DataSource create(int id) {
    return new DataSource(id, null);
  }

  public static DataSource create(int id, int status) {
    return new DataSource(id, status);
  }

  // An id below 0 or above 47 makes the array access throw. The exception is caught and the name
  // falls back to "Unknown", so id 48 gives "Unknown" and id 0 gives "None Specified".
  static String getNameFromId(int id) {
    String name = null;
    try {
      name = NAMES[id];
    } catch (IndexOutOfBoundsException ignored) {
    }
    if (name == null) {
      name = "Unknown";
    }
    return name;
  }

  // getInt throws a JSONException when id is missing, and the name is recomputed from the id
  // rather than read. A missing status reads as 0 through optInt. An object made by create(id) and
  // written without a status therefore comes back with status 0 and is not equal to it.
  public static DataSource valueOf(JSONObject jsonObject) {
    int id = jsonObject.getInt("id");
    jsonObject.optInt("flags");
    int status = jsonObject.optInt("status");
    return create(id, status);
  }

  @Override public int hashCode() {
    int result = id;
    result = 31 * result + (flags != null ? flags.hashCode() : 0);
    result = 31 * result + name.hashCode();
    result = 31 * result + (status != null ? status.hashCode() : 0);
    return result;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    DataSource that = (DataSource) o;

    if (id != that.id) return false;
    if (flags != null ? !flags.equals(that.flags) : that.flags != null) return false;
    if (!name.equals(that.name)) return false;
    return status != null ? status.equals(that.status) : that.status == null;
  }

  @Override public JSONObject toJsonObject() {
    JSONObject out = new JSONObject();
    out.put("id", id);
    out.put("flags", flags);
    out.put("name", name);
    out.put("status", status);
    return out;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  // Returns 0 when status is null, the same value valueOf produces for JSON without a status.
  public int getStatus() {
    return this.status != null ? this.status : 0;
  }

}
