/*
 * Holds one converted page (id, language, date, URL, title and text) and writes it out either as
 * line-based text or as a JSON-like block.
 */
package selritor.util.conversion;

class TextDocument {

    /**
     * Stays 0 unless setID is called; ConvertToPlainText sets it from its file counter.
     */
    private int     id       = 0;
    private String  language = null;
    private String  date     = null;
    private String  url      = null;
    private String  title    = null;
    private String  text     = null;
    private static final String newline = System.lineSeparator();

    
    int getID() {
        return this.id;
    }
    
    
    String getLanguage() {
        return this.language;
    }

    
    String getDate() {
        return this.date;
    }

    
    String getUrl() {
        return this.url;
    }
    
    
    String getTitle() {
        return this.title;
    }
    
    
    String getText() {
        return this.text;
    }

    
    void setID(int id) {
        this.id = id;
    }
    
    
    void setLanguage(String language) {
        this.language = language;
    }

    
    void setDate(String date) {
        this.date = date;
    }

    
    void setUrl(String url) {
        this.url = url;
    }
    
    
    void setTitle(String title) {
        this.title = title;
    }
    
    
    void setText(String text) {
        this.text = text;
    }
    
    
    /**
     * Writes a null value as an empty line, so each field keeps its line position.
     */
    void appendLine(StringBuffer sb, String what) { 
        sb.append(what != null ? what : "");
        sb.append(newline);
    }

    
    /**
     * Lays the fields out one per line: id, language, date, URL, title, then text; with id 3,
     * language it and no date, the first lines are 3, it and an empty line. The text may span many
     * lines, so only the first five lines have a fixed meaning.
     */
    StringBuffer convertToString() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.id); sb.append(newline);
        appendLine(sb,this.language);
        appendLine(sb,this.date);
        appendLine(sb,this.url);
        appendLine(sb,this.title);
        appendLine(sb,this.text);
        return sb;
    }
    
    
    /**
     * A null date or title becomes an empty string, while a null language, URL or text is written
     * as the word null; values are inserted as they are.
     */
    StringBuffer convertToJSON() {
        StringBuffer sb = new StringBuffer();
        appendLine(sb,"{");
        /*                        ID                 */ appendLine(sb,new String("  \"id\": \"") + this.id + "\"");
        /*                  LANGUAGE                 */ appendLine(sb,new String("  \"language\": \"") + this.language + "\"");
        /*                      DATE                 */ if (this.date != null) { appendLine(sb,new String("  \"date\": \"") + this.date + "\""); } else { appendLine(sb,new String("  \"date\": \"\"")); }
        /*                       URL                 */ appendLine(sb,new String("  \"url\": \"") + this.url + "\"");
        /*                     TITLE                 */ if (this.title != null) { appendLine(sb,new String("  \"title\": \"") + this.title + "\""); } else { appendLine(sb,new String("  \"title\": \"\"")); }
        /*                      TEXT                 */ appendLine(sb,new String("  \"text\": \"") + this.text + "\"");
        appendLine(sb,"}");
        return sb;
    }
    
    
}
