/*
 * Registers this machine as a device and checks it on later starts, using a hidden .hashes file.
 * On first run, init creates a long key and a short key, stores both with the host name in
 * Firebase under devices/<hash>, and saves only longKey and hash locally. It then reports onError,
 * so the caller must get the short key and pass it to setShortKey. Both init and setShortKey
 * accept the stored values only when Hashes.encryptString of shortKey followed by longKey equals
 * the stored hash.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.files.ExportFile;
import com.lanteria.material.files.FieldsFile;
import com.lanteria.material.utils.Firebase;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceIdentifier {
    
    private static DevicesCallback callbacks;
    
    public static void setShortKey(String shortKey,DevicesCallback callback){
        try {
            // Writes the entered short key into .hashes, then rechecks all three stored values
            // through checkKey.
            FieldsFile f = new FieldsFile(".hashes");
            f.setValue("shortKey", shortKey);
            System.out.println(shortKey);
            checkKey(callback);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(DeviceIdentifier.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private static void checkKey(DevicesCallback callback){
        try {
            FieldsFile f = new FieldsFile(".hashes");
            String longKey = f.getValue("longKey");
            String hash = f.getValue("hash");
            String shortKey = f.getValue("shortKey");
            
            // If any of the three values is missing, neither callback runs, so the caller gets no
            // answer.
            if(longKey!=null && hash!=null && shortKey!=null){
                
                if(Hashes.encryptString(shortKey+longKey).equals(hash))
                    callback.onSuccess();
                else
                    callback.onError();
                
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(DeviceIdentifier.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        
    }
    
    public static void init(DevicesCallback callback){
        callbacks = callback;
        try {
            FieldsFile f = new FieldsFile(".hashes");
            
            // The existing file is hidden again, and one of three cases is chosen by which values
            // are present.
            if(f.exists()){
                ExportFile.hideWindowsFile(new File(".hashes"));
                String longKey = f.getValue("longKey");
                String hash = f.getValue("hash");
                String shortKey = f.getValue("shortKey");
                
                if(longKey!=null && hash!=null && shortKey!=null){
                    // A matching hash accepts the device. A mismatch prints a message and ends the
                    // process with status 0.
                    if(Hashes.encryptString(shortKey+longKey).equals(hash))
                        callback.onSuccess();
                    else{
                        System.out.println("Código de verificación incorrecto");
                        System.exit(0);
                    }
                }
                else if(longKey!=null && hash!=null && shortKey==null){
                    callback.onError();
                }
                else{
                    // Any other combination is discarded by deleting the file, and no callback
                    // runs.
                    f.delete();
                }
            }else{
                // First run: longKey is a random UUID. The short key goes only to Firebase, never
                // to the local file, so it has to come back through setShortKey.
                String longKey = UUID.randomUUID().toString();
                String shortKey = new SessionIdentifierGenerator().nextSessionId();
                String computername = InetAddress.getLocalHost().getHostName();
                String hash = Hashes.encryptString(shortKey+longKey);
                HashMap map = new HashMap();
                map.put("longKey", longKey);
                map.put("shortKey", shortKey);
                map.put("system",computername);
                
                // The Firebase write is not awaited; the local file is written right after it.
                Firebase.getReference("/devices/"+hash).setValue(map);
                f.setValue("longKey", longKey);
                f.setValue("hash", hash);
                ExportFile.hideWindowsFile(new File(".hashes"));
                callback.onError();
            }
            
        } catch (FileNotFoundException ex) {
            Logger.getLogger(DeviceIdentifier.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnknownHostException ex) {
            Logger.getLogger(DeviceIdentifier.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
}
