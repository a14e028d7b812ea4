/*
 * Sorts the strings of a text file by external merge sort, using four temporary files ("tapes")
 * named after tapeName with suffixes 1 to 4. createInputTapes or createInputTapesSpecial reads the
 * input, sorts runs of maxSize strings in memory and writes them to tapes 1 and 2 in turn. sort
 * then runs merge phases: mergeTapes or mergeTapesSpecial merges pairs of runs from two input
 * tapes onto two output tapes, the run length doubles and the tape pairs swap roles. The last
 * phase writes straight to the output file. In line mode each string is one trimmed, non-empty
 * line. In marker mode records are read with Files.readStringFromBuffer up to endOfStringMarker.
 */
package selritor.util.sorting;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.log4j.Logger;

import selritor.util.functions.Files;

/**
 * Klasa realizująca zewnetrzne sortowanie słowników/list stringów
 */
public class ExternSorting {
  /**
   * Base name of the temporary tapes; sort builds the four file names by appending the digits 1 to
   * 4 to it.
   */
  private String tapeName;
  private static final String defaultTapeName="tape";
  protected static Logger logger=Logger.getLogger(ExternSorting.class);
  private int maxSize; /* Rozmiar bloku sortowań początkowych-musi się zmieścić
														 * w pamieci */
  
  private static final int maxDeafult=100;
  private Comparator<String> myComp;
  /**
   * Pomocnicza funkcja do logowania i wychodzenia z błędem
   * @param message
   * @return
   */
  private boolean loggerMessageAndExit(String message) {
    // Every I/O failure in this class ends here, so the process stops instead of the caller
    // getting an exception.
    logger.error(message);
    System.exit(1);
    // Never reached, because System.exit does not return; it only satisfies the boolean return
    // type.
    return false;
  }
  
  /**
   * Tworzy obiekt z domyślnym rozmiarem bloku, komparatorem, nazwą tasm
   * i znacznikiem końca stringu
   */
  public ExternSorting() {
    setMaxSize(maxDeafult);
    myComp=new selritor.util.sorting.StringComparator();
    tapeName=defaultTapeName;
    endOfStringMarker=defaultEndOfStringMarker;
  }
  
  public ExternSorting(int maxElem) {
    setMaxSize(maxElem);
    myComp=new selritor.util.sorting.StringComparator();
    tapeName=defaultTapeName;
    endOfStringMarker=defaultEndOfStringMarker;
  }
  
  public ExternSorting(int maxElem,Comparator<String> _myComp) {
    setMaxSize(maxElem);
    myComp=_myComp;
    tapeName=defaultTapeName;
    endOfStringMarker=defaultEndOfStringMarker;
  }
  
  public ExternSorting(int maxElem,Comparator<String> _myComp,String _tapeName) {
    setMaxSize(maxElem);
    myComp=_myComp;
    tapeName=_tapeName;
    endOfStringMarker=defaultEndOfStringMarker;
  }
  
  public ExternSorting(int maxElem, Comparator<String> _myComp, String _tapeName, char _eofMarker) {
    setMaxSize(maxElem);
    myComp=_myComp;
    tapeName=_tapeName;
    endOfStringMarker=_eofMarker;
  }
  
  public int getMaxSize() {
    return maxSize;
  }
  
  /**
   * Must be positive, because the value is also used as the buffer size of every reader and writer
   * and as the ArrayList capacity, and those constructors reject sizes of zero or less.
   */
  public void setMaxSize(int aMaxSize) {
    maxSize = aMaxSize;
  }
  
  /**
   * Separates records in marker mode; the constructors that take no marker use '$'.
   */
  private char endOfStringMarker;
  private static final char defaultEndOfStringMarker='$';
  
  /**
   * Returns the char widened to int, so callers get its code value and not a character.
   */
  public int getEndOfStringMarker() {
    return endOfStringMarker;
  }
  
  public void setEndOfStringMarker(char endOfStringMarker) {
    this.endOfStringMarker=endOfStringMarker;
  }
  
  public void setTapeName(String _tapeName) {
    tapeName=_tapeName;
  }
  
  public Comparator getComparator() {
    return myComp;
  }
  
  public void setComparator(Comparator<String> c) {
    myComp=c;
  }
  
  
  /**
   * Laczy zawartośc dwócj wejsciowych tasm w wyjsciowa
   * @param iTape1
   * @param iTape2
   * @param oTape1 Naprzemiennie piszemy do jednej a potem drugiej tasmy
   * @param oTape2
   * @param blockSize ilość elementów kazdego podciagu
   * @param mergeSteps liczba takich operacji złączenia
   */
  private void mergeTapes(BufferedReader iTape1, BufferedReader iTape2, BufferedWriter oTape1,
	  BufferedWriter oTape2, int blockSize, int mergeSteps) {
    // A run is recognised only by position: every run on a tape holds exactly blockSize strings,
    // except the last run on the tape, which may be shorter.
    try {
      // piszemy do obu tasm
      //tasma uzywana teraz do pisania
      BufferedWriter curentOTape=oTape1;
      //czytamy 1 element z obu tasm
      String iTape1Val=iTape1.readLine();
      // Reading one string ahead from each tape lets the loop compare the two current heads and
      // also carry a head over into the next merge step.
      String iTape2Val=iTape2.readLine();
      for(int i=0;i<mergeSteps;i++) {
        int iTape1Counter=0;
        int iTape2Counter=0;
        //łączymy po jednym bloku z każdej tasmy
        while(iTape1Counter<blockSize && iTape2Counter<blockSize &&iTape1Val!=null && iTape2Val!=null) {
          // A strict comparison, so when two strings are equal the one from iTape2 is written
          // first.
          if (myComp.compare(iTape1Val,iTape2Val)<0) {
            curentOTape.write(iTape1Val);
            curentOTape.newLine();
            iTape1Counter++;
            iTape1Val=iTape1.readLine();
          } else {
            curentOTape.write(iTape2Val);
            curentOTape.newLine();
            iTape2Counter++;
            iTape2Val=iTape2.readLine();
          }
        }
        //dopisujemy pozostałe elementy bloków
        for(int j=iTape1Counter;(j<blockSize)&&(iTape1Val!=null);j++) {
          curentOTape.write(iTape1Val);
          curentOTape.newLine();
          iTape1Val=iTape1.readLine();
        }
        // At most one of these two loops writes anything, because the while loop above ends only
        // when one run or tape is used up.
        for(int j=iTape2Counter;(j<blockSize)&&(iTape2Val!=null);j++) {
          curentOTape.write(iTape2Val);
          curentOTape.newLine();
          iTape2Val=iTape2.readLine();
        }
        //zamieniamy tasme wyjsciowa
        if (curentOTape==oTape1) curentOTape=oTape2; else curentOTape=oTape1;
      }
      
    } catch (IOException e) {
      loggerMessageAndExit("IO Exception while merging tapes");
    }
  }
  
  
  /**
   * Laczy zawartośc dwócj wejsciowych tasm w wyjsciowa
   * @param iTape1
   * @param iTape2
   * @param oTape1 Naprzemiennie piszemy do jednej a potem drugiej tasmy
   * @param oTape2
   * @param blockSize ilość elementów kazdego podciagu
   * @param mergeSteps liczba takich operacji złączenia
   */
  private void mergeTapesSpecial(BufferedReader iTape1, BufferedReader iTape2, BufferedWriter oTape1,
	  BufferedWriter oTape2, int blockSize, int mergeSteps) {
    // Buffers are reused for every read and cleared with setLength(0) before each one, so a read
    // never appends to the previous record.
    StringBuffer iTape1ValB=new StringBuffer();
    StringBuffer iTape2ValB=new StringBuffer();
    try {
      // piszemy do obu tasm
      //tasma uzywana teraz do pisania
      BufferedWriter curentOTape=oTape1;
      //czytamy 1 element z obu tasm
      Files.readStringFromBuffer(iTape1, iTape1ValB, endOfStringMarker);
      Files.readStringFromBuffer(iTape2, iTape2ValB, endOfStringMarker);
      // An empty result from the reader is taken as the end of the tape, so null here works like
      // readLine returning null in mergeTapes.
      String iTape1Val=(iTape1ValB.length()>0)? iTape1ValB.toString() : null;
      String iTape2Val=(iTape2ValB.length()>0)? iTape2ValB.toString() : null;
      for(int i=0;i<mergeSteps;i++) {
        int iTape1Counter=0;
        int iTape2Counter=0;
        //łączymy po jednym bloku z każdej tasmy
        while(iTape1Counter<blockSize && iTape2Counter<blockSize &&iTape1Val!=null && iTape2Val!=null) {
          if (myComp.compare(iTape1Val,iTape2Val)<0) {
            // No newline is written in marker mode; records are written back exactly as they were
            // read.
            curentOTape.write(iTape1Val);
            iTape1Counter++;
            iTape1ValB.setLength(0);
            Files.readStringFromBuffer(iTape1, iTape1ValB, endOfStringMarker);
            iTape1Val=(iTape1ValB.length()>0)? iTape1ValB.toString() : null;
          } else {
            curentOTape.write(iTape2Val);
            iTape2Counter++;
            iTape2ValB.setLength(0);
            Files.readStringFromBuffer(iTape2, iTape2ValB, endOfStringMarker);
            iTape2Val=(iTape2ValB.length()>0)? iTape2ValB.toString() : null;
          }
        }
        //dopisujemy pozostałe elementy bloków
        for(int j=iTape1Counter;(j<blockSize)&&(iTape1Val!=null);j++) {
          curentOTape.write(iTape1Val);
          iTape1ValB.setLength(0);
          Files.readStringFromBuffer(iTape1, iTape1ValB, endOfStringMarker);
          iTape1Val=(iTape1ValB.length()>0)? iTape1ValB.toString() : null;
        }
        for(int j=iTape2Counter;(j<blockSize)&&(iTape2Val!=null);j++) {
          curentOTape.write(iTape2Val);
          iTape2ValB.setLength(0);
          Files.readStringFromBuffer(iTape2, iTape2ValB, endOfStringMarker);
          iTape2Val=(iTape2ValB.length()>0)? iTape2ValB.toString() : null;
        }
        //zamieniamy tasme wyjsciowa
        if (curentOTape==oTape1) curentOTape=oTape2; else curentOTape=oTape1;
      }
      
    } catch (IOException e) {
      loggerMessageAndExit("IO Exception while merging tapes");
    }
  }
  
  /**
   * Przygotowuje dwie wejsciowe tasmy dla algorytmu sortowania
   * @param inputFile
   * @param encoding
   * @param tape1FileName
   * @param tape2FileName
   */
  private int createInputTapes(String inputFile,String encoding,String tape1FileName,
	  String tape2FileName) {
    int stringsCount=0;
    try {
      BufferedReader in = new BufferedReader(
		  new InputStreamReader(new FileInputStream(inputFile),encoding),maxSize);
      // If the first character read has code 65279 it is dropped; otherwise reset moves back so
      // that character stays part of the first line.
      in.mark(1);
      int FirstSymbol=in.read();
      if (FirstSymbol!=65279) in.reset();
      BufferedWriter tape1=new BufferedWriter( new OutputStreamWriter(
		  new FileOutputStream(tape1FileName),encoding),maxSize);
      BufferedWriter tape2=new BufferedWriter( new OutputStreamWriter(
		  new FileOutputStream(tape2FileName),encoding),maxSize);
      
      BufferedWriter currentTape=tape1;
      ArrayList<String> stringBlock= new ArrayList<String>(getMaxSize());
      String line=null;
      while ((line=in.readLine())!=null) {
        // Blank lines, and lines that are only whitespace, are skipped and not counted, so
        // stringsCount is the number of strings that the merge phases will handle.
        line=line.trim();
        if (line.length()>0) {
          stringBlock.add(line);
          stringsCount++;
        }
        // Runs at the point a string fills the block, so every run except the last holds exactly
        // maxSize strings, which the merge methods rely on.
        if (getMaxSize()==stringBlock.size()) {
          Collections.sort(stringBlock,myComp);
          for(int i=0;i<maxSize;i++)  {currentTape.write(stringBlock.get(i)); currentTape.newLine();}
          stringBlock.clear();
          // Runs 1, 3, 5 go to tape 1 and runs 2, 4, 6 to tape 2, so tape 1 holds either the same
          // number of runs as tape 2 or one more.
          if (currentTape==tape1) currentTape=tape2; else currentTape=tape1;
        }
      }
      // The remainder, shorter than maxSize and possibly empty, becomes the last run on whichever
      // tape is current.
      Collections.sort(stringBlock,myComp);
      for(int i=0;i<stringBlock.size();i++)  {currentTape.write(stringBlock.get(i)); currentTape.newLine();}
      tape1.close();
      tape2.close();
      in.close();
      
    } catch (IOException e) {
      loggerMessageAndExit("IO Exception while processing input file: "+inputFile);
    }
    return stringsCount;
    
    
  }
  
  
  /**
   * Przygotowuje dwie wejsciowe tasmy dla algorytmu sortowania
   * @param inputFile
   * @param encoding
   * @param tape1FileName
   * @param tape2FileName
   */
  private int createInputTapesSpecial(String inputFile,String encoding,String tape1FileName,
	  String tape2FileName) {
    int stringsCount=0;
    StringBuffer currentLine = new StringBuffer();
    try {
      BufferedReader in = new BufferedReader(
		  new InputStreamReader(new FileInputStream(inputFile),encoding),maxSize);
      in.mark(1);
      int FirstSymbol=in.read();
      if (FirstSymbol!=65279) in.reset();
      
      BufferedWriter tape1=new BufferedWriter( new OutputStreamWriter(
		  new FileOutputStream(tape1FileName),encoding),maxSize);
      BufferedWriter tape2=new BufferedWriter( new OutputStreamWriter(
		  new FileOutputStream(tape2FileName),encoding),maxSize);
      
      BufferedWriter currentTape=tape1;
      ArrayList<String> stringBlock= new ArrayList<String>(getMaxSize());
      
      while (true) {
        currentLine.setLength(0);
        Files.readStringFromBuffer(in, currentLine, endOfStringMarker);
        String line=(currentLine.length()>0)? currentLine.toString() : null;
        
        // Marker mode does not trim or skip anything; only an empty read ends the input.
        if (line==null) break; // koniec spisu
        stringBlock.add(line);
        stringsCount++;
        if (getMaxSize()==stringBlock.size()) {
          Collections.sort(stringBlock,myComp);
          for(int i=0;i<maxSize;i++)  {currentTape.write(stringBlock.get(i)); }
          stringBlock.clear();
          if (currentTape==tape1) currentTape=tape2; else currentTape=tape1;
        }
      }
      Collections.sort(stringBlock,myComp);
      for(int i=0;i<stringBlock.size();i++)  {currentTape.write(stringBlock.get(i)); }
      tape1.close();
      tape2.close();
      in.close();
      
    } catch (IOException e) {
      loggerMessageAndExit("IO Exception while processing input file: "+inputFile);
    }
    return stringsCount;
    
    
  }
  
  /**
   * Rozpoczyna sortowanie zewnetrzne dla listy stringów zawartej w pliku
   * inputFileName, zapisuje posortowaną wersję listę w pliku outputFileName
   * @param inputFileName
   * @param outputFileName
   * @param charEncoding
   * @param useEndOfStringMarker
   */
  public void sort(String inputFileName,String outputFileName,String charEncoding,boolean useEndOfStringMarker) {
    
    //pokazujemy ustawienia
    logger.info("Extern Sorting Settings:");
    logger.info("Input File: "+inputFileName);
    logger.info("Output File: "+outputFileName);
    logger.info("Char Encoding: "+charEncoding);
    logger.info("MultiLines On: "+useEndOfStringMarker);
    logger.info("End-Of-String Marker: "+endOfStringMarker);
    logger.info("Initial Sorted Block Size: "+maxSize);
    logger.info("Temporary file name to be used: "+tapeName);
    
    //dalsza czesc uzywa nazwy tmp plikow tworzac nazwy tasm
    logger.info("Extern sorting starts");
    if (tapeName==null) {loggerMessageAndExit("Tape name is set to null. Can not proceed.");}
    
    // These variables swap after each phase, but the deletion loop at the end rebuilds the names
    // from tapeName, so it always deletes the four tapes and never the output file.
    String tape1FileName=tapeName+"1";
    String tape2FileName=tapeName+"2";
    String tape3FileName=tapeName+"3";
    String tape4FileName=tapeName+"4";
    logger.info("Extern sorting: Delete tapes if they exist.");
    // Any tape left over from an earlier run is removed first, because the tapes are opened for
    // writing and runs are found by position.
    if (! Files.deleteFile(tape1FileName)) loggerMessageAndExit("Problems while deleting temporary file: "+tape1FileName);
    if (! Files.deleteFile(tape2FileName)) loggerMessageAndExit("Problems while deleting temporary file: "+tape2FileName);
    if (! Files.deleteFile(tape3FileName)) loggerMessageAndExit("Problems while deleting temporary file: "+tape3FileName);
    if (! Files.deleteFile(tape4FileName)) loggerMessageAndExit("Problems while deleting temporary file: "+tape4FileName);
    
    logger.info("Extern sorting: Create initial tapes with sorted blocks.");
    int stringsCount;
    if (useEndOfStringMarker)  { stringsCount=createInputTapesSpecial(inputFileName, charEncoding ,tape1FileName, tape2FileName); }
    else { stringsCount=createInputTapes(inputFileName, charEncoding,tape1FileName, tape2FileName); }
    logger.info("Extern sorting: Merging sorted blocks starts.");
    //Laczymy kolejne bloki dla takiej tasmy
    int currentBlockSize=maxSize;
    int count=0;
    try {
      count=1;
      // At least one phase runs, so input that fits in one block also reaches the output file.
      do {
        logger.info("Extern sorting - Merging phase: "+count);
        // gdy rozmiar bloku osiągnie co najmniej połowę liczby stringów,
        // wtedy bezposrednio piszemy do pliku wyjsciowego
        
        if (2*currentBlockSize>= stringsCount ) tape3FileName=outputFileName;
        BufferedReader inputTape1=new BufferedReader( new InputStreamReader(
			new FileInputStream(tape1FileName),charEncoding),maxSize);
        BufferedReader inputTape2=new BufferedReader( new InputStreamReader(
			new FileInputStream(tape2FileName),charEncoding),maxSize);
        // The same check on the first character as when reading the input file, done for each tape
        // that this phase reads.
        inputTape1.mark(1);
        int FirstSymbol=inputTape1.read();
        if (FirstSymbol!=65279) inputTape1.reset();
        inputTape2.mark(1);
        FirstSymbol=inputTape2.read();
        if (FirstSymbol!=65279) inputTape2.reset();
        
        BufferedWriter outputTape1=new BufferedWriter( new OutputStreamWriter(
			new FileOutputStream(tape3FileName),charEncoding),maxSize);
        BufferedWriter outputTape2=new BufferedWriter( new OutputStreamWriter(
			new FileOutputStream(tape4FileName),charEncoding),maxSize);
        //liczba złączeń par bloków w tej fazie
        int mergeSteps=stringsCount/(2*currentBlockSize);
        if ((stringsCount%(2*currentBlockSize))>0) mergeSteps++;
        if (useEndOfStringMarker) {
		  mergeTapesSpecial(inputTape1, inputTape2, outputTape1, outputTape2,currentBlockSize,mergeSteps);
        } else {
          mergeTapes(inputTape1, inputTape2, outputTape1, outputTape2,currentBlockSize,mergeSteps);
        }
        //czyscimy
        inputTape1.close(); inputTape2.close(); outputTape1.close(); outputTape2.close();
        currentBlockSize*=2;
        
        //zamieniamy tasmy miejscami
        String tmpStr=tape1FileName;
        tape1FileName=tape3FileName;
        tape3FileName=tmpStr;
        tmpStr=tape2FileName;
        tape2FileName=tape4FileName;
        tape4FileName=tmpStr;
        count++;
      } while(currentBlockSize<stringsCount );
    } catch (IOException e) {
      loggerMessageAndExit("IO Exception in merging phase: "+count);
    }
    logger.info("Extern sorting: Delete temporary files.");
    // Deletes tapeName+"1" to tapeName+"4"; the tapes are deleted only after the output file is
    // complete.
    for(int i=1;i<5;i++) {
      // budujemy nazwe
      StringBuffer name=new StringBuffer();
      name.append(tapeName);
      name.append(i);
      String fileName=name.toString();
      if (! Files.deleteFile(fileName)) loggerMessageAndExit("Problems while deleting temporary file (tape): "+fileName);
    }
    
    logger.info("Extern sorting ends succesfuly.");
  }
  
}
