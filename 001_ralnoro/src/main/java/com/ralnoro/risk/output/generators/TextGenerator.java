/*
 * Fills a text template line by line, copying characters to the output and replacing each {...}
 * token. {} is dropped, {% name} inserts a date or fixed contact text, and any other token is
 * split on commas into a Tuple whose looked-up value is written. A token ending in a comma only
 * records its parts as defaults for empty parts of later tokens, and nothing after it on that line
 * is written, not even the line break. Double values use the formatter set by subclasses, and the
 * template is closed after its last line is read.
 */
package com.ralnoro.risk.output.generators;

import com.ralnoro.risk.output.data.FormulaTupleValue;
import com.ralnoro.risk.output.data.IOutputGeneratorData;
import com.ralnoro.risk.output.data.Tuple;
import com.ralnoro.risk.output.data.TupleValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TextGenerator extends OutputGenerator {
    /**
     * Null by default, in which case Double values get no formatter passed to getStringValue.
     */
    private Format _doubleFormatter = null;

    @Override
    public void generate(IOutputGeneratorData data, OutputStream out) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(getTemplateStream()));
        
        String line = null;
        List<String> mainTuples = null;
        while ((line = in.readLine()) != null) {
            // Cleared when a line only sets default tuple parts, which suppresses that line's
            // break.
            boolean writeCR = true;
            for (int pos = 0; pos < line.length(); ++pos) {
                if (line.charAt(pos) != '{') {
                    write(out, line.charAt(pos));
                }
                else {
                    int idx, closeIdx = line.indexOf('}', pos);
                    if (closeIdx == -1) {
                        // An unclosed brace drops the rest of the line, including the brace.
                        pos = line.length();
                    }
                    else {
                        if (pos + 1 == closeIdx) {
                            /* do nothing... {} are just ignored - used to separate the end of a tuple from the next tuple */
                            pos = closeIdx;
                        }
                        else {
                            // pos jumps to the closing brace so that the scan resumes just after
                            // it.
                            String token = line.substring(pos + 1, closeIdx).trim();
                            pos = closeIdx;
                            if (token.length() > 0) {
                                if (token.charAt(0) == '%') {
                                    token = token.substring(1).trim();
                                    if (token.startsWith("DATE(")) {
                                        // Splitting on both parentheses turns "DATE(yyyy-MM-dd)"
                                        // into ["DATE", "yyyy-MM-dd"]. Any other count, such as a
                                        // pattern that has its own parentheses, writes nothing.
                                        String[] dateTokens = token.split("[\\(\\)]");
                                        if (dateTokens.length == 2) {
                                            token = (new SimpleDateFormat(dateTokens[1])).format(new Date());
                                            write(out, token);
                                        }
                                    }
                                    else if (token.equals("USER")) {
                                        // Each of these names writes a fixed literal; an unknown %
                                        // name writes nothing.
                                        write(out, "John Doe");
                                    }
                                    else if (token.equals("PHONE")) {
                                        write(out, "(555) 010-0100");
                                    }
                                    else if (token.equals("FAX")) {
                                        write(out, "555-010-0199");
                                    }
                                    else if (token.equals("EMAIL")) {
                                        write(out, "johndoe@mail.example");
                                    }
                                }
                                else {
                                    List<String> subTokens = new ArrayList<String>();
                                    // Splits on every comma and keeps empty parts, so "A,,R1"
                                    // gives ["A", "", "R1"]. closeIdx is reused here after pos has
                                    // been set, so the outer scan is unaffected.
                                    for (idx = 0; (closeIdx = token.indexOf(',', idx)) > -1; idx = closeIdx + 1) {
                                        subTokens.add(token.substring(idx, closeIdx));
                                    }
                                    subTokens.add(token.substring(idx));
                                    
                                    if (subTokens.size() > 1 && subTokens.get(subTokens.size()-1).length() == 0) {
                                        // The last subToken is the empty string... only save the main tuple parts,
                                        // which have preceded this line, ending with a comma!
                                        mainTuples = subTokens;
                                        // Skipping to the end of the line ignores any text after
                                        // the defaults token.
                                        pos = line.length();
                                        writeCR = false; // don't write any EOLns
                                    }
                                    else {
                                        // fill empty parts of the token from mainTuples.
                                        if (mainTuples != null) {
                                            // Empty parts are filled by position from the
                                            // defaults. After "{Loss-Base,,}" the defaults are
                                            // ["Loss-Base", "", ""], so "{,C1,R1}" becomes
                                            // ("Loss-Base", "C1", "R1"). Defaults last across
                                            // lines until another defaults token replaces them.
                                            for (int i = 0; i < subTokens.size() && i < mainTuples.size(); ++i) {
                                                if (subTokens.get(i).length() == 0) {
                                                    subTokens.set(i, mainTuples.get(i));
                                                }
                                            }
                                        }
                                        
                                        Tuple tuple = new Tuple(subTokens.toArray(new String[subTokens.size()]));
                                        
                                        TupleValue<?> tupleValue = data.get(tuple);
                                        if (tupleValue != null) {
                                            // A formula whose text starts with '=' cannot be
                                            // written as text, so an inline error naming the tuple
                                            // is written in its place.
                                            if (tupleValue.getValueType().equals(FormulaTupleValue.class.getSimpleName()) &&
                                                ((String) tupleValue.getValue()).startsWith("=")) {
                                                write(out, "\nERROR: Cannot output formulas to Plus Delimited files: " + tuple.toString() + "\n");
                                            }
                                            else {
                                                Format formatter = null;
                                                // Only Double values get the formatter; every other
                                                // type passes null.
                                                if (tupleValue.getValueType().equals(Double.class.getSimpleName())) {
                                                    formatter = _doubleFormatter;
                                                }
                                                write(out, tupleValue.getStringValue(formatter));
                                            }
                                        }
                                        else {
                                            // A lookup that returns null writes an inline error
                                            // naming the tuple, and the scan goes on.
                                            write(out, "\nERROR: The tuple has one or more invalid references: " + tuple.toString() + "\n");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (writeCR) {
                write(out, '\n');
            }
        }

        // A null stream is allowed throughout: writes are skipped and the template is still read.
        if (out != null) {
            out.flush();
        }
        // Releases the template so that the next generate call opens it again.
        closeTemplate();
    }

    protected
    void setDoubleformatter(Format formatter) {
        this._doubleFormatter = formatter;
    }

    private void write(OutputStream out, char c) throws IOException {
        if (out != null)
            out.write(c);
    }
    
    private void write(OutputStream out, String s) throws IOException {
        // getBytes uses the platform default charset.
        if (out != null)
            out.write(s.getBytes());
    }
}
