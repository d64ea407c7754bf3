/*
 * Reads a text file into one string and writes a string back over a file; the INI classes use it
 * to load and save.
 */
package com.ixvatra.security.util.ini;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;

public class NormalFileProcesser {

	public static String getStringFromFile(String filePath) {
        BufferedReader in = null;
        try {
            StringBuffer sBuffer = new StringBuffer();
            in = new BufferedReader(new FileReader(filePath));
            if(new File(filePath).exists()==false){
            	in.close();
                return null;
            }
            while(in.ready()){
            	// readLine drops the original line ending, so every line, the last one included,
            	// ends in CRLF, the separator the INI parsing splits on.
            	sBuffer.append(in.readLine()+"\r\n");
            }
            in.close();
            return sBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }
        // Any read error, a missing file included, ends here with null.
        return null;
    }
    
    public static void setContentToFile(String filePath,String content){
        try {
        File file = new File(filePath);
        file.createNewFile();
            // The FileOutputStream empties the file, and the text is written through the
            // PrintWriter in the default charset.
            FileOutputStream fo = new FileOutputStream(filePath);
            PrintWriter pw =
            new PrintWriter(new File(filePath));
            pw.write(content);
            fo.close();
            pw.close();
            
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
 
}
