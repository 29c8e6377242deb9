package com.lanteria.material.files;

import java.util.ArrayList;
import java.util.Stack;

public class JSONFile {
    public JSONFile(String fileName) {
        TextFile file = new TextFile(fileName);
        ArrayList<String> lines = file.getLines();
        
        Stack<String[]> data = new Stack<String[]>();
        Stack<String> last = new Stack<String>();
        Stack<JSONReference> refs = new Stack<JSONReference>();
        for(String line : lines) {
            // A line holding only "{" takes its key from the previous line, e.g. "items:" gives
            // "items". A leading "{" has no previous line and gets an empty key.
            if (line.trim().equals("{")) {  
                JSONReference ref = new JSONReference(last.isEmpty() ? "" : last.pop().replace(":", "").trim());
            } else if(line.trim().endsWith("{")) {

                
            }
            // Each line is pushed so the next iteration can read it as the preceding line.
            last.push(line);
        }
    }
}
