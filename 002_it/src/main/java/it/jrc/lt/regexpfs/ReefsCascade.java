/*
 * Holds a cascade of grammars, one per phase, together with the shared grammar types, and persists
 * it as a binary file. saveToFile serializes everything into an in-memory buffer with
 * writeToStream and then writes the bytes with the Files helper. readFromFile reads the whole file
 * into a buffer sized from its length and parses it with readFromStream. The stream layout is an
 * int phase count, then the types, then each grammar in phase order.
 */
package it.jrc.lt.regexpfs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import selritor.util.functions.Files;

public class ReefsCascade {

    //CASCADE:
    private ReefsGrammarTypes types;
    private ReefsGrammar[] grammars;
    /**
     * Equals the length of grammars once the cascade is set or read.
     */
    private int numPhases;

    private void init() {
        this.grammars = null;
        this.types = null;
        this.numPhases = 0;
    }

    public ReefsCascade() {
        init();
    }

    public int getNumPhases() {
        return numPhases;
    }

    /**
     * Returns the internal types object itself rather than a copy.
     */
    public ReefsGrammarTypes getTypes() {
        return types != null ? types : null;
    }

    public ReefsGrammar getGrammar(int index) {
        if (grammars == null) {
            return null;
        }
        return index >= 0 && index < grammars.length ? grammars[index] : null;
    }

    /**
     * Fails without changing anything if either argument is null; otherwise the types and each
     * grammar are copied, so later changes to the arguments do not affect the cascade.
     */
    public boolean set(ReefsGrammarTypes types, ArrayList<ReefsGrammar> grammars) {
        if (types == null || grammars == null) {
            return false;
        }
        numPhases = grammars.size();
        this.types = new ReefsGrammarTypes(types);
        this.grammars = new ReefsGrammar[numPhases];
        for (int i = 0; i < numPhases; i++) {
            this.grammars[i] = new ReefsGrammar(grammars.get(i));
        }
        return true;
    }

    /**
     * Copies the types and each grammar; the source must already be set, since its arrays are read
     * directly.
     */
    public ReefsCascade(ReefsCascade cascade) {
        this.numPhases = cascade.numPhases;
        this.types = new ReefsGrammarTypes(cascade.types);
        this.grammars = new ReefsGrammar[numPhases];
        for (int i = 0; i < this.numPhases; i++) {
            this.grammars[i] = new ReefsGrammar(cascade.grammars[i]);
        }
    }

    /**
     * If writeToStream returns false because the cascade is unset, no file is written and false is
     * returned.
     */
    public boolean saveToFile(String file) {
        byte fill[] = null;
        boolean status = true;
        try {
            ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(byteOS);
            status = writeToStream(d);

            d.close();
            byteOS.close();

            if (status) {
                fill = byteOS.toByteArray();
            }
        } catch (IOException e) {
            return false;
        }
        if (status) {
            status = Files.writeByteArrayToFile(fill, file);
        }
        fill = null;
        return status;
    }

    public boolean readFromFile(String file) {
        byte randomAccess[] = null;
        File FileName = new File(file);
        // The buffer is sized from the file length cast to int, so the whole file is read in one
        // call.
        int size = (int) FileName.length();

        randomAccess = new byte[size];

        boolean status = Files.readByteArrayFromFile(randomAccess, file);
        if (!status) {
            return false;
        }

        try {
            ByteArrayInputStream byteIS = new ByteArrayInputStream(randomAccess);
            DataInputStream d = new DataInputStream(byteIS);
            // Its return value is ignored; a truncated or malformed buffer surfaces as an
            // IOException such as EOFException, which makes the method return false.
            readFromStream(d);
            d.close();
            byteIS.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes nothing and returns false until both types and grammars are present.
     */
    public boolean writeToStream(DataOutputStream d) throws IOException {
        if (grammars == null || types == null) {
            return false;
        }
        d.writeInt(numPhases);
        types.writeToStream(d);
        for (int i = 0; i < numPhases; i++) {
            grammars[i].writeToStream(d);
        }
        return true;
    }

    /**
     * Replaces the current types and grammars with fresh objects filled from the stream in the
     * same order writeToStream used.
     */
    public boolean readFromStream(DataInputStream d) throws IOException {
        numPhases = d.readInt();
        types = new ReefsGrammarTypes();
        types.readFromStream(d);
        grammars = new ReefsGrammar[numPhases];
        for (int i = 0; i < numPhases; i++) {
            grammars[i] = new ReefsGrammar();
            grammars[i].readFromStream(d);
        }
        return true;
    }

    public void print() {
        System.out.println("CASCADE:");
        System.out.println("----------------");
        System.out.println("Types: ");
        System.out.println("----------------");
        System.out.println(types.toString());
        System.out.println("Grammars: ");
        System.out.println("----------------");
        int size = grammars.length;
        for (int i = 0; i < size; i++) {
            System.out.println("Grammar: " + i);
            System.out.println("----------------");
            grammars[i].print();
        }
    }
}
