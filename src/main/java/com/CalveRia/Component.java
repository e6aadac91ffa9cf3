package com.CalveRia;

/**
 * One component of an OCR template, such as the MRZData component whose format a caller reads.
 */
public class Component {
    private String Name = "";
    private String Format = "";
    private String PreserveSpace = "";

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getFormat() {
        return Format;
    }

    public void setFormat(String format) {
        Format = format;
    }

    public String getPreserveSpace() {
        return PreserveSpace;
    }

    public void setPreserveSpace(String preserveSpace) {
        PreserveSpace = preserveSpace;
    }
}
