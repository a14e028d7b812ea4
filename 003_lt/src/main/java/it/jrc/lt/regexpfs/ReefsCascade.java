/*
 * Holds one shared ReefsGrammarTypes and an ordered array of ReefsGrammar phases, filled by set,
 * by the copy constructor or by readFromStream, each of which builds new member objects. Saving
 * writes the cascade into an in-memory byte buffer with writeToStream and then writes those bytes
 * to the file. Loading reads the whole file into a buffer and parses it with readFromStream. The
 * stream holds the phase count, then the types, then each grammar in phase order, so the reader
 * must follow the same order.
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

/**
 * Class ReefsCascade
 * 
 * Implements a cascade of grammars sharing one set of types
 */
public class ReefsCascade  
{
private ReefsGrammarTypes types;
private ReefsGrammar grammars[];
/**
 * Kept equal to grammars.length by set, the copy constructor and readFromStream.
 */
private int numPhases;
private void init(){
	grammars = null;
	types = null;
	numPhases = 0;
}


public ReefsCascade(){
	init();
}

public int getNumPhases(){
	return numPhases;
}

public ReefsGrammarTypes getTypes(){
	return types != null ? types : null;
}

public ReefsGrammar getGrammar(int index){
	if (grammars == null)
		return null;
	return index >= 0 && index < grammars.length ? grammars[index] : null;
}


public boolean set(ReefsGrammarTypes types,ArrayList<ReefsGrammar> grammars){
	if (types == null || grammars == null)
			return false;
	// An empty list gives zero phases and an empty array, which set still accepts and reports as
	// success.
	numPhases = grammars.size();
	
	this.types = new ReefsGrammarTypes(types);
	
	this.grammars = new ReefsGrammar[numPhases];
	
	for (int i=0;i< numPhases;i++){
		this.grammars[i] = new ReefsGrammar(grammars.get(i));
	}
	
	return true;
}


//copy constructor
public ReefsCascade(ReefsCascade cascade){
	numPhases = cascade.numPhases;
	
	types = new ReefsGrammarTypes(cascade.types);
	
	grammars = new ReefsGrammar[numPhases];
	for (int i=0;i< numPhases;i++){
		grammars[i] = new ReefsGrammar(cascade.grammars[i]);
	}
}

/**
 * saves the object to a file
 * @param file the file to which the object should be saved
 * @return whether operation was successful or not
 */
public boolean saveToFile(String file){

	byte fill[] = null;
	boolean status = true; 

	  try {
		  
		  	ByteArrayOutputStream byteOS= new ByteArrayOutputStream();
		  	DataOutputStream out = new DataOutputStream(byteOS);
		  	status = writeToStream(out);
		  	out.close();
		  	byteOS.close();
		  	// Bytes are taken only when writeToStream succeeded, that is when types and grammars
		  	// are set; otherwise status stays false and no file is written.
		  	if (status)
		  		fill = byteOS.toByteArray();
	  		
	  } catch (IOException e) {return false;}

	if (status)		
		status = Files.writeByteArrayToFile(fill,file);
	
	// clean up memory 
	fill = null;
	return status;
}


/**
 * reads the object from a file
 * @param file the file from which the object should be read
 * @return whether operation was successful or not
 */
public boolean readFromFile(String file){
	byte fileBytes[] = null;
	boolean status;  
	
	File FileName = new File(file);
	// The file length sizes a buffer that receives the whole file in one read.
	int size = (int) FileName.length(); 
	fileBytes = new byte[size];
	
	status = Files.readByteArrayFromFile(fileBytes,file);
	
	if (!status)
		return false;

	try {
	  	ByteArrayInputStream byteIS = new ByteArrayInputStream(fileBytes);
	  	DataInputStream in = new DataInputStream(byteIS);

	  	// Only an IOException, such as from a buffer shorter than the counts it declares, makes
	  	// this method return false.
	  	readFromStream(in);
	  	
	  	in.close();
	  	byteIS.close();
		
	} catch (IOException e) {return false;}

	return true;
}

public boolean writeToStream(DataOutputStream out) throws IOException{
	
	if (grammars == null || types == null)
		return false;
	
	// The count goes first so readFromStream can size the grammar array before reading the
	// grammars.
	out.writeInt(numPhases);
	types.writeToStream(out);
	
	for (int i=0;i<numPhases;i++){
		grammars[i].writeToStream(out);
	}
	
	return true;		
}

public boolean readFromStream(DataInputStream in) throws IOException{
	
	// Reads fields in exactly the order writeToStream wrote them.
	numPhases = in.readInt();
	types = new ReefsGrammarTypes();
	types.readFromStream(in);
	
	grammars = new ReefsGrammar[numPhases];
	
	for (int i=0;i<numPhases;i++){
		grammars[i] = new ReefsGrammar();		
		grammars[i].readFromStream(in);
	}
	
	return true;		
}

public void print(){
	System.out.println("CASCADE:");
	System.out.println("----------------");
	System.out.println("Types: ");
	System.out.println("----------------");
	System.out.println(types.toString());

	System.out.println("Grammars: ");
	System.out.println("----------------");
	int size = grammars.length;
	for (int i=0;i<size;i++){
		System.out.println("Grammar: "+i);
		System.out.println("----------------");
		grammars[i].print();
	}
	
}


	
}
