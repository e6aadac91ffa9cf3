/*
 * Holds one downloaded layout template: the codes that GetTemplateInfoTask's lookups compare, an
 * MRZ flag and its components. The static OCRLayoutDefsList is the shared store that
 * parseTemplateDefXML clears and refills and that the lookups scan.
 */
package com.CalveRia;

import java.util.ArrayList;

public class OCRLayoutDefs {
    private String Name = "";
    private boolean MRZPresent;
    private String CountryCode = "";
    private String mrzCountryCode = "";
    private String DocumentTypeCode = "";
    private String Side = "";
    private String state = "";

    private ArrayList<Component> components = new ArrayList<>();

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public boolean getMRZPresent() {
        return MRZPresent;
    }

    public void setMRZPresent(boolean MRZPresent) {
        this.MRZPresent = MRZPresent;
    }

    public String getCountryCode() {
        return CountryCode;
    }

    public void setCountryCode(String countryCode) {
        CountryCode = countryCode;
    }

    public String getMrzCountryCode() {
        return mrzCountryCode;
    }

    public void setMrzCountryCode(String mrzCountryCode) {
        this.mrzCountryCode = mrzCountryCode;
    }

    public String getDocumentTypeCode() {
        return DocumentTypeCode;
    }

    public void setDocumentTypeCode(String documentTypeCode) {
        DocumentTypeCode = documentTypeCode;
    }

    public String getSide() {
        return Side;
    }

    public void setSide(String side) {
        Side = side;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Returns the live list, not a copy; parseTemplateDefXML adds its component through it.
     */
    public ArrayList<Component> getComponents() {
        return components;
    }

    public void setComponents(ArrayList<Component> components) {
        this.components = components;
    }
    /**
     * Returns the first component named exactly "MRZData", or null; every component's name must be
     * non-null for this loop.
     */
    public Component getMrzComponent(){
        Component  component = null;
        for (Component comp : components) {
            if(comp.getName().equals("MRZData")){
                component = comp;
                break;
            }
        }
        return component;
    }

    /**
     * Shared by all callers, and cleared and refilled by each successful template download.
     */
    public static ArrayList<OCRLayoutDefs> OCRLayoutDefsList = new ArrayList<>();
}
