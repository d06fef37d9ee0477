/*
 * Loads a properties template from the app's assets as UTF-8 and answers questions about it: name
 * fields, search and phone format lists, charset, numbered expressions, and numbered section
 * headers and field templates. Numbered keys are read from 0 upward. If the template can't be
 * read, the error is printed and every query sees empty properties and gets its default.
 */
package ch.brx.ldifviewer;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A template from assets/, read as properties. A template that can't be read leaves the reader
 * empty: it names no name fields, so no list is built from it.
 */
public class TemplateReader {
    /**
     * Empty until the constructor loads it, and left empty when loading fails.
     */
    private Properties props = new Properties();

    TemplateReader(Context ctx, String template) {
        try {
            InputStream in = ctx.getAssets().open(template);
            props.load(new InputStreamReader(in, "UTF-8"));
            // Reached only when load succeeds.
            in.close();
        } catch (IOException ioe) {
            System.err.println("Template " + template + " can't be read: " + ioe.getMessage());
        }
    }

    TemplateNameFields getNameFields() {
        TemplateNameFields flds = new TemplateNameFields();
        flds.callName = props.getProperty("name.call");
        flds.firstName = props.getProperty("name.first");
        flds.lastName = props.getProperty("name.last");
        // Null only when all three keys are absent; any one of them is enough for a list.
        if (flds.callName == null && flds.firstName == null && flds.lastName == null) {
            return null;
        }
        return flds;
    }

    List<String> getSearchFields() {
        return getList("search");
    }

    String getCharacterSet() {
        // Falls back to UTF-8 when the template names no charset.
        return props.getProperty("charset", "UTF-8");
    }

    List<TemplateExpression> getExpressions() {
        List<TemplateExpression> exprs = new ArrayList<TemplateExpression>();
        // Stops at the first index whose type key is missing, so with expression.0 and
        // expression.2 but no expression.1 only one expression is returned.
        for (int ix = 0; props.getProperty("expression." + ix + ".type") != null; ix++) {
            TemplateExpression e = new TemplateExpression();
            e.type = props.getProperty("expression." + ix + ".type");
            // fields defaults to an empty string, while name stays null when absent.
            e.fields = props.getProperty("expression." + ix + ".fields", "");
            e.name = props.getProperty("expression." + ix + ".name");
            exprs.add(e);
        }
        return exprs;
    }

    List<String> getPhoneFormats() {
        return getList("phoneformats");
    }

    /** Null past the last section. */
    String getHeaderValue(int id) {
        return props.getProperty("header." + id);
    }

    String getFieldTemplate(int id) {
        // Unlike getHeaderValue, this gives an empty string when the key is absent, so a header
        // without a field template renders an empty section.
        return props.getProperty("field." + id, "");
    }

    private List<String> getList(String key) {
        List<String> list = new ArrayList<String>();
        // Splits on commas, trims each part and drops blank ones, e.g. " a, ,b," gives [a, b]; an
        // absent key gives an empty list.
        for (String s : props.getProperty(key, "").split(",")) {
            if (s.trim().length() > 0) {
                list.add(s.trim());
            }
        }
        return list;
    }

    static class TemplateNameFields {
        String callName;
        String firstName;
        String lastName;
    }

    static class TemplateExpression {
        String type;
        String fields;
        String name;
    }
}
