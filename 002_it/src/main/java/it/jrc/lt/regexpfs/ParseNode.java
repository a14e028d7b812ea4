/*
 * Represents one node of a parse tree for an expression, with a one-letter type code from the
 * constants below, a from/to span, an optional label, an optional feature structure and ordered
 * child nodes. Trees are built by creating nodes and attaching children with addKid; print walks
 * the tree depth-first.
 */
package it.jrc.lt.regexpfs;

import java.util.ArrayList;

public class ParseNode{

    public final static char ROOT = 'r';
    public final static char CONCATENATION = 'c';
    public final static char DISJUNCTION = 'd';
    public final static char KLEENE_TOP = 'k';
    public final static char KLEENE_PLUS = 'p';
    public final static char KLEENE_STAR = 's';
    public final static char ZERO_ONE = 'z';
    public final static char RANGE = 'x';
    public final static char ELEMENT = 'e';
    public final static char BASIC_ELEMENT = 'b';
    public final static char UNDERSPECIFIED = 'n';

    private char type;
    private int from;
    private int to;
    private ArrayList<ParseNode> kids;
    private Label label;
    /**
     * Feature structure attached to the node; setFS stores a copy, not the caller's object.
     */
    private FeatureStructure fs;

    public void setFS(FeatureStructure f) {
        // Copies the argument so later changes to the caller's structure do not reach this node.
        fs = f != null ? new FeatureStructure(f) : null;
    }

    public FeatureStructure getFS() {
        return fs;
    }

    public void setFromTo(int from, int to) {
        this.from = from;
        this.to = to;
    }

    public int getFrom() {
        return this.from;
    }

    public int getTo() {
        return this.to;
    }

    public void setLabel(Label label){
        this.label = label != null ? new Label(label) : null;
    }

    public Label getLabel(){
        return label;
    }

    public void setType(char c){
        this.type = c;
    }

    public char getType(){
        return type;
    }

    /**
     * Creates the child list lazily on the first child, so a leaf keeps a null list.
     */
    public void addKid(ParseNode o){
        if(kids == null)
            kids = new ArrayList<ParseNode>();
        kids.add(o);
    }

    public ArrayList<ParseNode> getKids() {
        return kids;
    }

    public int getNumKids() {
        return kids != null ? kids.size() : 0;
    }

    public ParseNode getKid(int i) {
        return i >= 0 && i < kids.size() ? kids.get(i) : null;
    }

    /**
     * Builds a new list that holds the same child node objects, so the children are shared rather
     * than copied.
     */
    public void setKids(ArrayList<ParseNode> list){
        // a node without kids keeps a null list
        if(list == null){
            this.kids = null;
            return;
        }
        int len = list.size();
        this.kids = new ArrayList<ParseNode>();
        for(int i=0;i<len;i++){
            Object next = list.get(i);
            if(next == null)
                this.kids.add(null);
            else
                this.kids.add((ParseNode)next);
        }
    }

    public ParseNode(){
        this.kids = null;
        this.type = UNDERSPECIFIED;
        this.fs = null;
        this.label = null;
        this.from = 0;
        this.to = 0;
    }

    /**
     * Label and feature structure are deep-copied through setLabel and setFS, while the children
     * are the source's node objects in a new list.
     */
    public ParseNode(ParseNode p){
        setFS(p.fs);
        setLabel(p.label);
        setType(p.type);
        setKids(p.kids);
    }
    

    /**
     * Prints this node and then each child, adding two spaces of indentation per level of depth.
     */
    public void print(String sep){
        System.out.print(sep + type);
        if(label != null)
            System.out.print(" LABEL: " + label.toString());
        if(fs != null)
            System.out.print(" STRUCT: " + fs.toString());
        System.out.println("");
        int numKids = kids != null ? kids.size() : 0;
        for(int i=0;i<numKids;i++)
            getKid(i).print(sep + "  ");
    }
}
