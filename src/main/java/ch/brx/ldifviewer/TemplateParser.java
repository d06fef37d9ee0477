/*
 * Turns one contact's attribute map into display text using a template: fields written as
 * {name:modifiers/before/after} are filled from the map line by line, and lines that render empty
 * are dropped. The constructor first copies the map and adds values derived by the template's
 * expressions, such as dates built from day, month and year fields. Each getField call renders one
 * field template and, as a side effect, appends phone and mail items to lists kept across calls,
 * so getPhoneList and getMailList reflect only fields already rendered.
 */
package ch.brx.ldifviewer;

import android.content.Context;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TemplateParser {
    private Context ctx;
    private TemplateReader tmpl;
    /**
     * Set by a {-} field and consumed by parseTemplate, which then puts a blank line before the
     * next non-empty line.
     */
    private boolean addEmptyLine;
    /**
     * Copy of the contact's attributes plus expression results; the caller's map and lists are not
     * changed by the expressions.
     */
    private Map<String, List<String>> addressEntry;
    /**
     * Grows while rendering fields with a 'p' or 'e' modifier and is never cleared, so rendering
     * the same field twice adds its items twice.
     */
    private ArrayList<DisplayItem> phoneList;
    private ArrayList<DisplayItem> mailList;

    TemplateParser(Context ctx, TemplateReader tmpl, Map<String, List<String>> addressEntry) {
        this.ctx = ctx;
        this.tmpl = tmpl;
        this.addressEntry = parseExpressions(addressEntry, tmpl.getExpressions());
        phoneList = new ArrayList<DisplayItem>();
        mailList = new ArrayList<DisplayItem>();
    }

    String getField(int id) {
        // Rendering here is what fills phoneList and mailList, so call it before reading those
        // lists.
        return (addressEntry != null) ? parseTemplate(tmpl.getFieldTemplate(id), addressEntry) : "";
    }

    String getHeader(int id) {
        // Comes straight from the template and does not depend on the contact.
        return tmpl.getHeaderValue(id);
    }

    List<DisplayItem> getPhoneList() {
        return phoneList;
    }

    List<DisplayItem> getMailList() {
        return mailList;
    }


    /**
     * In a format, '+', digits and '%' are positions filled from the number and any other
     * character is copied. E.g. format "+41 %% %%%" has beginning "+41" and 8 positions; "+41 44
     * 123" compacts to "+4144123", matches and comes back as "+41 44 123". Among formats whose
     * length equals the compacted number and whose beginning prefixes it, the longest beginning
     * wins; with no match the input is returned with its spaces kept.
     */
    private String format_phone(String number) {

        // remove spaces
        String compactedNumber = number.replace(" ", "");

        // make array containing: phone beginning, format to be used, length of phone
        ArrayList<NumberFormats> farray = new ArrayList<NumberFormats>();

        for (String n : tmpl.getPhoneFormats()) {
            farray.add(new NumberFormats(n));
            // add alternate 00 version for + formats
            if (n.charAt(0) == '+') {
                farray.add(new NumberFormats("00".concat(n.substring(1))));
            }

        }
        // find best matching format
        NumberFormats fmatch = null;
        for (NumberFormats f : farray) {
            if (f.length == compactedNumber.length() &&
                    compactedNumber.startsWith(f.beginning)) {
                if (fmatch == null) {
                    fmatch = f;
                } else {
                    // Only a strictly longer beginning replaces the match, so on a tie the format
                    // listed first stays.
                    if (fmatch.beginning.length() < f.beginning.length()) {
                        // found longer match
                        fmatch = f;
                    }
                }
            }
        }

        // format if found, otherwise return unformatted
        if (fmatch != null) {
            StringBuilder formatedNr = new StringBuilder(fmatch.length);
            int ixNumber = 0;
            // A match means the format has exactly as many positions as the compacted number has
            // characters, so ixNumber ends at the number's length.
            for (int ixFormat = 0; ixFormat < fmatch.format.length(); ixFormat++) {
                if ((Character.isDigit(fmatch.format.charAt(ixFormat))) ||
                        fmatch.format.charAt(ixFormat) == '%' ||
                        fmatch.format.charAt(ixFormat) == '+') {
                    // number placeholder found -> get char from input
                    formatedNr.append(compactedNumber.charAt(ixNumber));
                    ixNumber++;
                } else {
                    formatedNr.append(fmatch.format.charAt(ixFormat));
                }
            }
            number = formatedNr.toString();
        }
        return number;
    }

    /**
     * Returns null, which makes parseTemplateField drop the value, for "unspecified" in any letter
     * case and for values made only of '0' and '.', such as "00.00.0000"; other values come back
     * unchanged.
     */
    String format_empty(String field_value) {

        if (field_value.equalsIgnoreCase("unspecified")) {
            return null;
        }

        boolean only_zero = true;
        for (int cix = 0; cix < field_value.length(); cix++) {
            if ((field_value.charAt(cix) != '0') &&
                    (field_value.charAt(cix) != '.')) {
                only_zero = false;
            }
        }

        if (only_zero) {
            field_value = null;
        }

        return field_value;
    }



    /**
     * display wraps the value in the field's before and after text; value holds the value alone,
     * already phone-formatted for 'p' fields.
     */
    class DisplayItem {
        String display;
        String value;
    }

    /**
     * beginning is every '+' and digit of the format in order and is matched as a prefix of the
     * number; length counts those plus each '%', e.g. "044 %%% %% %%" gives beginning "044" and
     * length 10.
     */
    private class NumberFormats {
        String beginning;
        int length;
        String format;

        NumberFormats(String format) {
            StringBuilder t = new StringBuilder(format.length());
            length = 0;
            this.format = format;
            for (int ix = 0; ix < format.length(); ix++) {
                char c = format.charAt(ix);
                if ((c == '+') || Character.isDigit(c)) {
                    t.append(c);
                    length++;
                } else if (c == '%') {
                    length++;
                }
            }
            beginning = t.toString();
        }
    }

    private static int countOccurrences(String haystack, char needle) {
        int count = 0;
        for (int i = 0; i < haystack.length(); i++) {
            if (haystack.charAt(i) == needle) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the names inside braces, each cut at the first ':', '/' or '}', e.g.
     * "{bday}.{bmonth:x}" gives ["bday", "bmonth"]. The array is sized by the count of '{', so a
     * '{' with no later '}' leaves a null slot at the end.
     */
    private String[] getFieldList(String fields) {
        String[] fieldArray = new String[countOccurrences(fields, '{')];

        int arrayIx = 0;
        int startIx = fields.indexOf('{');
        while (startIx >= 0 && startIx < fields.length()) {
            int endIx = fields.indexOf('}', startIx);
            if (endIx < 0) break;
            int ix = fields.indexOf(':', startIx);
            if (ix >= 0 && ix < endIx) endIx = ix;
            ix = fields.indexOf('/', startIx);
            if (ix >= 0 && ix < endIx) endIx = ix;
            fieldArray[arrayIx] = fields.substring(startIx + 1, endIx);
            arrayIx++;
            startIx = endIx + 1;
            if (startIx >= fields.length()) break;
            startIx = fields.indexOf('{', startIx);
        }

        return fieldArray;
    }


    /**
     * Each value list is copied into a new map, then expressions apply in order; one with a name
     * and a non-empty result replaces any entry of that name. Only the "date" type yields values,
     * and only with exactly three fields.
     */
    private Map<String, List<String>> parseExpressions(Map<String, List<String>> entries,
                                                       List<TemplateReader.TemplateExpression> exprs) {
        // copy entries
        Map<String, List<String>> entriesCpy = new HashMap<String, List<String>>();
        Iterator<Map.Entry<String, List<String>>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<String>> pairs = it.next();
            entriesCpy.put(pairs.getKey(), new ArrayList<String>(pairs.getValue()));
        }

        for (TemplateReader.TemplateExpression e : exprs) {
            ArrayList<String> arr = new ArrayList<String>();
            if (e.type.equals("date") == true) {
                String day = null;
                String month = null;
                String year = null;
                String date_string = "";

                // get fields
                String[] flds = getFieldList(e.fields);

                // The three fields are read as day, month and year in that order, each taking only
                // its first value.
                if (flds.length == 3) {
                    if (entriesCpy.get(flds[0]) != null) {
                        day = entriesCpy.get(flds[0]).get(0);
                    }
                    if (entriesCpy.get(flds[1]) != null) {
                        month = entriesCpy.get(flds[1]).get(0);
                    }
                    if (entriesCpy.get(flds[2]) != null) {
                        year = entriesCpy.get(flds[2]).get(0);
                    }

                    // format string
                    if (month != null && Character.isLetter(month.charAt(0)) == true) {
                        // month given as text: build "day. month year"
                        if (day != null) {
                            date_string = day.concat(". ");
                        }
                        // E.g. day 12, month March, year 1990 gives "12. March 1990"; without a
                        // day, "March 1990".
                        date_string = date_string.concat(month);
                        if (year != null) {
                            if (date_string.length() > 0) {
                                date_string = date_string.concat(" ");
                            }
                            date_string = date_string.concat(year);
                        }
                    } else if (day == null && month == null && year != null) {
                        // Only a year: e.g. "1990".
                        date_string = year;
                    } else if (day == null && month != null && year != null) {
                        // Month and year without a day, e.g. "3/1990". A day with a year but no
                        // month matches no case, so the string stays empty and nothing is added.
                        date_string = month.concat("/").concat(year);
                    } else if (day != null && month != null && year != null) {
                        // Integer strings give a date in the device's format; the calendar is
                        // lenient, so day 32 rolls into the next month. Any other value, such as
                        // "12.", shows the raw values as "day.month.year".
                        try {
                            Calendar cal;
                            // calendar months are zero based
                            cal = new GregorianCalendar(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day));
                            // The pattern comes from the device's date settings through ctx.
                            DateFormat df = android.text.format.DateFormat.getDateFormat(ctx);
                            date_string = df.format(cal.getTime());
                        } catch (NumberFormatException nfe) {
                            date_string = day.concat(".").concat(month).concat(".").concat(year);
                        }
                    }
                    // An empty result leaves arr empty, so the named entry is neither created nor
                    // replaced.
                    if (date_string.length() > 0) {
                        arr.add(date_string);
                    }
                }
            }
            // create/change entry
            if (e.name != null && !arr.isEmpty()) {
                entriesCpy.put(e.name, arr);
            }
        }
        return entriesCpy;
    }


    /**
     * Renders one field from its '{' at startIx to its '}' at endIx. E.g. "{tel:p/T /}" gives name
     * "tel", modifier "p", before "T " and no after; each value is rendered as "T " plus its
     * formatted number, and values are joined by seperator.
     */
    private String parseTemplateField(String tmpl, int startIx, int endIx, char seperator, Map<String, List<String>> entry) {
        StringBuilder fullfield = new StringBuilder(32);
        String modifier = "";
        String txtBefore = "";
        String txtAfter = "";

        // split string and modifiers ...
        int fieldsep2 = tmpl.indexOf('/', startIx + 1);
        // Each separator is bounded to this field, since indexOf may find one in a later field; a
        // missing part collapses onto the next bound and stays empty. A ':' after the first '/'
        // belongs to the before text, as in "{tel/Tel: /}".
        if (fieldsep2 <= 0 || fieldsep2 > endIx) {
            fieldsep2 = endIx;
        }
        int fieldsep1 = tmpl.indexOf(':', startIx + 1);
        if (fieldsep1 <= 0 || fieldsep1 > fieldsep2) {
            fieldsep1 = fieldsep2;
        }
        int fieldsep3 = tmpl.indexOf('/', fieldsep2 + 1);
        if (fieldsep3 <= 0 || fieldsep3 > endIx) {
            fieldsep3 = endIx;
        }
        String fieldName = tmpl.substring(startIx + 1, fieldsep1);
        if (fieldsep1 + 1 < fieldsep2) {
            modifier = tmpl.substring(fieldsep1 + 1, fieldsep2);
        }
        if (fieldsep2 + 1 < fieldsep3) {
            txtBefore = tmpl.substring(fieldsep2 + 1, fieldsep3);
        }
        if (fieldsep3 + 1 < endIx) {
            txtAfter = tmpl.substring(fieldsep3 + 1, endIx);
        }

        // '{-}' renders no text itself; it only flags a blank line before the next non-empty line.
        if (fieldName.equals("-")) {
            addEmptyLine = true;
        } else {
            List<String> field_values = entry.get(fieldName);
            if (field_values != null) {
                boolean first = true;
                for (String field_value : field_values) {
                    if (modifier != null) {
                        // 'p' takes precedence over 'D'; with both, only phone formatting runs.
                        if (modifier.indexOf('p') >= 0) {
                            field_value = format_phone(field_value);
                        } else if (modifier.indexOf('D') >= 0) {
                            field_value = format_empty(field_value);
                        }
                    }

                    // Values nulled by format_empty are skipped without a separator; first stays
                    // true until a value is written, so the output never starts with a separator.
                    if (field_value != null) {
                        if (first == false) {
                            fullfield.append(seperator);
                        }
                        if (txtBefore != null) {
                            fullfield.append(txtBefore);
                        }
                        fullfield.append(field_value);
                        if (txtAfter != null) {
                            fullfield.append(txtAfter);
                        }
                        // modifier starts as an empty string, so an item is built for every kept
                        // value, but it is stored only for 'p' or 'e'.
                        if (modifier != null) {
                            DisplayItem item = new DisplayItem();
                            item.display = field_value;
                            if (txtBefore != null) {
                                item.display = txtBefore.concat(item.display);
                            }
                            if (txtAfter != null) {
                                item.display = item.display.concat(txtAfter);
                            }
                            item.value = field_value;
                            // 'p' wins over 'e' when both are present; item.value is the formatted
                            // number, not the raw attribute.
                            if (modifier.indexOf('p') >= 0) {
                                phoneList.add(item);
                            } else if (modifier.indexOf('e') >= 0) {
                                mailList.add(item);
                            }
                        }

                        first = false;
                    }
                }
            }
        }

        return fullfield.toString();
    }

    /**
     * Copies literal text and replaces each field between startIx and endIx; a '{' beyond endIx
     * belongs to a later line, so the rest of the range is literal. Literal text stays even when
     * every field renders empty, so "Tel: {tel}" with no tel gives "Tel: " and the line is kept.
     */
    private String parseTemplateLine(String tmpl, int startIx, int endIx,
                                     Map<String, List<String>> entry) {
        StringBuilder line = new StringBuilder(32);
        int fieldOpenIx;
        int fieldCloseIx;
        char seperator;

        while (startIx < endIx) {
            fieldOpenIx = tmpl.indexOf('{', startIx);
            if (fieldOpenIx < 0 || fieldOpenIx > endIx) {
                line.append(tmpl.substring(startIx, endIx));
                break;
            }
            if (fieldOpenIx > 0) {
                line.append(tmpl.substring(startIx, fieldOpenIx));
            }

            fieldCloseIx = tmpl.indexOf('}', fieldOpenIx + 1);
            // An unclosed field ends the line; literal text before it is kept.
            if (fieldCloseIx <= 0) {
                System.err.println("Template field not closed.");
                break;
            }
            // Values are joined by the character that ends this line. On the last line a
            // newline is used.
            if (endIx < tmpl.length()) {
                // From parseTemplate, endIx is a '\n' position or the template's length, so the
                // separator is a newline either way and each value gets its own line.
                seperator = tmpl.charAt(endIx);
            } else {
                seperator = '\n';
            }

            line.append(parseTemplateField(tmpl, fieldOpenIx, fieldCloseIx, seperator, entry));
            startIx = fieldCloseIx + 1;
        }

        return line.toString();
    }

    /**
     * Splits the template on '\n', renders each line and joins the non-empty results with '\n'.
     * E.g. lines "A", "{-}", "B": "A" is written, "{-}" renders empty but sets addEmptyLine, and
     * "B" then gets an extra '\n', giving "A\n\nB".
     */
    private String parseTemplate(String tmpl, Map<String, List<String>> entry) {
        String line;
        StringBuilder output = new StringBuilder(256);
        int inputIx = 0;
        int lineIx = 0;
        int eol_ix;
        // Reset so a {-} flag left from an earlier getField does not carry over.
        addEmptyLine = false;
        while (inputIx < tmpl.length()) {
            // find end of line
            eol_ix = tmpl.indexOf('\n', inputIx);
            if (eol_ix < 0) {
                eol_ix = tmpl.length();
            }

            line = parseTemplateLine(tmpl, inputIx, eol_ix, entry);
            if (line.length() > 0) {
                if (addEmptyLine) {
                    output.append('\n');
                    addEmptyLine = false;
                }
                if (lineIx > 0) {
                    output.append('\n');
                }
                output.append(line);
                lineIx++;
            }

            // Skips the '\n'; on the last line eol_ix is the length, which ends the loop.
            inputIx = eol_ix + 1;
        }

        return output.toString();
    }


}
