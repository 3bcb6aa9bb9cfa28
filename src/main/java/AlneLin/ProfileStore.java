/*
 * Keeps a flat set of name/value settings in an XML file whose root element is ROOT_ELEMENT. The
 * constructor fixes the file path from the current ServerContext, or failing that from the anchor.
 * execute applies get, update, delete or replace to the profile:* inputs, then pushes all settings
 * as one output row. load parses the file into a table with lowercased keys, and save rewrites the
 * whole file. After a save the table is cached, and later loads return clones of it instead of
 * rereading the file.
 */
package AlneLin;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;

public class ProfileStore {

  public static final String DEFAULT_PROFILE_PATH = "WEB-INF/RSSBus.xml";
  public static final String ROOT_ELEMENT = "RSSBusGlobalProfile";
  private static final String PROFILE_NAMESPACE = "http://www.vendor.example/ns?Profile/v2/";

  private String profilePath;
  /**
   * Null until the first successful save; load never fills it.
   */
  private Hashtable cache = null;

  public ProfileStore(String anchor) {

    ServerContext server = ServerContextHolder.current();
    
    if (server != null) {
      // The ~/ form is resolved by the server context.
      profilePath = server.resolvePath("~/" + DEFAULT_PROFILE_PATH);
    } else {
      if (anchor != null) {
        profilePath = PathUtil.combine(anchor, DEFAULT_PROFILE_PATH);
      } else {
        // With neither a server nor an anchor, the relative path resolves against the process's
        // working directory.
        profilePath = DEFAULT_PROFILE_PATH;
      }
    }
  }

  public void execute(RequestContext2 context) throws SearchException {

    // get the information

    String action = context.getInput("action");

    // get changes nothing; update, delete and replace modify the file first, and an unknown action
    // throws before any output is written.
    if (!action.equals("get")) {

      // The profile: prefix is stripped to form the setting name, so profile:timeout becomes
      // timeout; keys are stored as given, while load lowercases names read from the file.
      String[] names = context.getInputs().getNames("profile:*");

      if (action.equals("update")) {

        // update merges into the existing settings, so names not given keep their values.
        Hashtable values = load();

        for (int i = 0; i < names.length; i++) {

          String name = names[i];

          values.put(name.substring("profile:".length()), context.getInput(name));

        }

        save(values);

      } else if (action.equals("delete")) {

        // delete ignores names that are not present.
        Hashtable values = load();

        for (int i = 0; i < names.length; i++) {
          values.remove(names[i].substring("profile:".length()));
        }

        save(values);

      } else if (action.equals("replace")) {

        // replace starts from an empty table, so every setting not given is dropped from the file.
        Hashtable values = new Hashtable();

        for (int i = 0; i < names.length; i++) {

          String name = names[i];

          values.put(name.substring("profile:".length()), context.getInput(name));

        }

        save(values);

      } else {
        throw new SearchException("rsb:profile", "Relay profile does not support '" + action
            + "', only get, update, delete and replace methods are supported.");
      }

    }

    // Write the output

    writeProfile(context);

  }

  public Hashtable load() throws SearchException {
    
    // Returns a copy so callers can change the table without altering the cache.
    if (cache != null) return (Hashtable) cache.clone();

    Hashtable values = new Hashtable();

    try {

      File file = new File(profilePath);
      
      // A missing file yields an empty table rather than an error.
      if (file.exists() && file.isFile()) {
        
        String xml = readFile(file);
        ResponseReader doc = new ResponseReader();
        
        doc.setLenient(false);
        
        doc.setXml(xml);
        
        doc.setPath("/RSSBusGlobalProfile/");
  
        // Children are addressed by 1-based index, and the path is reset to the root after each
        // read so the next indexed path resolves from there.
        for (int i = 1; i <= doc.childCount(); i++) {
  
          doc.setPath("/RSSBusGlobalProfile/[" + i + "]");
  
          String name = doc.currentName();
          String value = doc.text();
  
          // Names are lowercased so that getSetting is case-insensitive; a later child with the
          // same lowercased name overwrites an earlier one.
          values.put(name.toLowerCase(), value);
  
          doc.setPath("/RSSBusGlobalProfile/");
  
        }
      }
    } catch (Throwable ex) {

      // An unreadable profile is reported, so that update and delete do not save over it.

      throw new SearchException("rsb:profile", "Encountered the exception ["
          + ex.getMessage() + "] while reading the profile in " + DEFAULT_PROFILE_PATH + ".");

    }

    return values;
    
  }

  public String getSetting(String name) throws SearchException {

    Hashtable values = load();

    // profiles are always lowercased and case-insensitive

    return (String) values.get(name.toLowerCase());

  }
  
  private void writeProfile(RequestContext2 context) throws SearchException {
    
    Hashtable values = load();

    // Hashtable key order is unspecified, so the settings appear in no fixed order; all of them go
    // into the single row pushed below.
    Enumeration e = values.keys();
    
    while (e.hasMoreElements()) {
      String name = (String) e.nextElement();
      context.setOutput("profile:" + name, (String) values.get(name));
    }

    context.pushOutput();
    
  }

  private String readFile(File f) throws IOException {

    FileReader r = null;

    try {

      StringBuffer sb = new StringBuffer();

      r = new FileReader(f, StandardCharsets.UTF_8);

      int b;

      // Reads one character at a time, decoding the file as UTF-8 whatever the platform default
      // is.
      while ((b = r.read()) != -1) {
        sb.append((char) b);
      }

      return sb.toString();

    } finally {

      if (r != null) {
        try {
          r.close();
        } catch (IOException ignore) {
        }
      }

    }

  }

  /**
   * Overwrites the whole file; the writer is closed even when the write fails, and a failure to
   * close is ignored.
   */
  private void writeFile(String filename, String text) throws IOException {

    FileWriter w = null;

    try {

      w = new FileWriter(filename, StandardCharsets.UTF_8);

      w.write(text);

    } finally {

      if (w != null) {
        try {
          w.close();
        } catch (IOException ignore) {
        }
      }

    }

  }

  /**
   * Accepts an XML-style name: a letter, '_' or ':' first, then letters, digits, '_', ':', '-' or
   * '.'. Example: "log.level" passes, while "2fa" and "a b" fail.
   */
  private static boolean isXmlName(String name) {
    if (name == null || name.length() == 0) return false;
    char c = name.charAt(0);
    if (!(Character.isLetter(c) || c == '_' || c == ':')) return false;
    for (int i = 1; i < name.length(); i++) {
      c = name.charAt(i);
      if (!(Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '-' || c == '.')) return false;
    }
    return true;
  }

  private void save(Hashtable values) throws SearchException {

    try {

      StringBuilder sb = new StringBuilder();

      sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "\n");

      sb.append("<" + ROOT_ELEMENT + " xmlns=\"" + PROFILE_NAMESPACE + "\">" + "\n");

      Enumeration e = values.keys();

      while (e.hasMoreElements()) {

        String name = (String) e.nextElement();
        String val = (String) values.get(name);

        // A bad name aborts before anything is written, since the file is only written once the
        // whole text is built.
        if (!isXmlName(name)) {
          throw new IllegalArgumentException("'" + name + "' is not a valid profile setting name");
        }

        sb.append("<" + name + ">");
        sb.append(StringUtils.escapeXml(val));
        sb.append("</" + name + ">" + "\n");

      }

      sb.append("</" + ROOT_ELEMENT + ">");

      writeFile(profilePath, sb.toString());

      // The caller's table becomes the cache only after the write succeeds; load hands out clones
      // of it from then on.
      cache = values;

    } catch (Throwable ex) {

      // Propagate exception

      throw new SearchException("rsb:profile", "Encountered the exception ["
          + ex.getMessage() + "] while writing to profile in " + DEFAULT_PROFILE_PATH + ".");

    }

  }

}
