/*
 * File filter that matches one extension and works as a Swing chooser filter, a
 * java.io.FilenameFilter and a java.io.FileFilter.
 */
package NorreZa;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

public class RExtFilter extends FileFilter implements FilenameFilter, java.io.FileFilter {
    String ext;
    public RExtFilter(String ext){
        this.ext = ext;
    }
    public boolean accept(File dir, String name){
        String e = "";
        // The extension counts only when the last dot is not the first character, so "Foo.class"
        // yields ".class" but ".class" alone yields "" and does not match.
        if(name.lastIndexOf('.')>0){
            e = name.substring(name.lastIndexOf('.'));
        }
        return ext.equals(e);
    }
    public boolean accept(File file){
        if(file.isFile()){
        String e = "";
            String name = file.getPath();
        if(name.lastIndexOf('.')>0){
            e =  name.substring(name.lastIndexOf('.'));
        }
            return ext.equals(e);
        }else{
            // Anything that is not a regular file, such as a directory, is accepted so the chooser
            // can still navigate.
            return true;
        }
    }
    public String getDescription() {
      // ext includes its dot, so ".jar" gives the description "jar files".
      if (ext.length() > 1) {
        return ext.substring(1) + " files";
      } else {
        return "ERROR: Extension not yet defined!";
      }
    }
}//class RExtFilter
