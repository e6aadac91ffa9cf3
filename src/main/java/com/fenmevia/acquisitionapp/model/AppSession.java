package com.fenmevia.acquisitionapp.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One capture session: the template's regions and size for the overlay, and the form key that
 * ties the requests of this session together.
 */
public class AppSession {
    private static String formKey;

    public List<TemplateRegion> regions = new ArrayList<TemplateRegion>();
    public int width;
    public int height;

    /**
     * Made on the first call; every later call returns the same key.
     */
    public static synchronized String getFormKey() {
        if (formKey == null) {
            formKey = UUID.randomUUID().toString();
        }
        return formKey;
    }
}
