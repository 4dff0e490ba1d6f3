/*
 * Holds a four-part version number with the year, month, day, hour and minute of that build, and
 * converts it to and from org.json objects and a display string. Values are stored exactly as
 * given with no range checks. Every field takes part in equals and hashCode.
 */
package com.belvomex.capture.types;

import com.belvomex.json.JsonObject;

import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class Version implements JsonObject {

    public final int major;
    public final int middle;
    public final int minor;
    public final int build;

    // These five fields are plain ints. Nothing checks that together they form a real calendar
    // value.
    public final int year;
    public final int month;
    public final int day;

    public final int hour;
    public final int minute;

    private Version(int major, int middle, int minor, int build,
                    int year, int month, int day,
                    int hour, int minute) {
        this.major = major;
        this.middle = middle;
        this.minor = minor;
        this.build = build;

        this.year = year;
        this.month = month;
        this.day = day;

        this.hour = hour;
        this.minute = minute;

    }

    public static Version create(int major, int middle, int minor, int build,
                                 int year, int month, int day,
                                 int hour, int minute) {
        return new Version(major, middle, minor, build, year, month, day, hour, minute);
    }

    // All nine keys are required. getInt throws a JSONException at the first key that is missing
    // or not numeric, so partial input yields no object.
    public static Version valueOf(JSONObject json) {

        return new Version(json.getInt("major"), json.getInt("middle"),
                           json.getInt("minor"), json.getInt("build"),
                           json.getInt("year"), json.getInt("month"), json.getInt("day"),
                           json.getInt("hour"), json.getInt("minute"));
    }

    // Folds the fields in declaration order with the factor 31. Int overflow just wraps, which
    // does no harm to a hash.
    @Override
    public int hashCode() {
        int result = major;
        result = 31 * result + middle;
        result = 31 * result + minor;
        result = 31 * result + build;
        result = 31 * result + year;
        result = 31 * result + month;
        result = 31 * result + day;
        result = 31 * result + hour;
        result = 31 * result + minute;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Version version = (Version) o;

        if (major != version.major) return false;
        if (middle != version.middle) return false;
        if (minor != version.minor) return false;
        if (build != version.build) return false;
        if (year != version.year) return false;
        if (month != version.month) return false;
        if (day != version.day) return false;
        if (hour != version.hour) return false;
        return minute == version.minute;
    }

    // The four version parts print unpadded, while month, day, hour and minute are padded to two
    // digits. So minor 3 prints as "3" while month 7 prints as "07".
    @Override
    public String toString() {
        return String.format("%d.%d.%d.%d %d-%02d-%02d %02d:%02d", major, middle, minor, build,
                             year, month, day, hour, minute);
    }

    // Writes the same nine keys that valueOf reads, so the output reads back into an equal
    // Version.
    @Override
    public JSONObject toJsonObject() {
        JSONObject out = new JSONObject();
        out.put("major", this.major);
        out.put("middle", this.middle);
        out.put("minor", this.minor);
        out.put("build", this.build);
        out.put("year", this.year);
        out.put("month", this.month);
        out.put("day", this.day);
        out.put("hour", this.hour);
        out.put("minute", this.minute);
        return out;
    }
}
