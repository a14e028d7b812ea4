package selritor.fs.letterfs.fsa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import selritor.util.arraylist.IntArrayList;
import selritor.util.arraylist.StringArrayList;
import selritor.util.functions.Files;
import selritor.util.functions.Memory;
import selritor.util.set.SimpleIntSet;
import selritor.util.strings.StringFunctions;

/**
 * This is a class consisting only of static methods implementing Finite-State methods.
 */

public class FiniteStateAlgorithms {
	
	/**
	 * Upper bound on trie states, the sum of (length + 1) over all words. It sets how many bits a
	 * transition target takes in a register key.
	 */
	private static int maxNumberOfStates;
	/**
	 * Distinct symbols seen in the input plus the reserved extra symbols (repetition). It sets how
	 * many bits a symbol index takes in a register key.
	 */
	private static int maxNumberOfSymbols;
	private static int numBitsForSymbols;
	private static int numBitsForStates;
	/**
	 * Distinct input characters in ascending order; position i holds the character whose index is
	 * i.
	 */
	private static char[] Alphabet;
	/**
	 * Maps each of the 65536 char values to its index in Alphabet, or to -1 for a character not in
	 * the input.
	 */
	private static int[] SymbolToIndexInAlphabet;
	/**
	 * numIntsForTrans[n] is the number of ints needed to encode a state with n transitions: 2 flag
	 * bits plus n times (symbol bits + state bits), rounded up to whole ints.
	 */
	private static int[] numIntsForTrans;
	private static final int ALL0 = 0;
	private static final int ALL1 = 0xFFFFFFFF;
	/**
	 * numBitsForStates - 32. When a target field straddles two ints, adding this to currentBit
	 * gives the bits it occupies in the second int.
	 */
	private static int CnumBitsForStates;
	/**
	 * numBitsForSymbols - 32, the symbol counterpart of CnumBitsForStates.
	 */
	private static int CnumBitsForSymbols;

	/**
	 * One flag slot per possible UTF-16 char value, so charAt() can index charCheck and
	 * SymbolToIndexInAlphabet directly.
	 */
	private static int MAX_CHAR = 65536;

	/**
	 * Prints a message on the standard output and throws an exception carrying the same message.
	 * @param Message	The message that will be printed on the standard output.
	 * @throws FiniteStateProcessingException always, with the given message
	 */
	private static void exceptionMessage(String Message)
		throws FiniteStateProcessingException {
		// This method always throws, so callers never get past a call to it.
		System.out.println(Message);
		throw new FiniteStateProcessingException(Message);
	}

	/**
	 * Generates a minimal deterministic automaton from a set of words contained in a
	 * file. The set of words is read from the file named fileName. The words in the file are
	 * understood to be separated by a new line character and each word can consist of one or more symbols.
	 * The operation takes place in main memory.
	 *
	 * @param fileName The name of the file containing the words, separated by new lines.
	 * @param inputCharacterSet String specifying the symbol encoding of the words in the file named fileName.
	 * @param withPathCompression True means path compression is applied to the resulting automaton.
	 * @param repetition The number of additionally reserved symbols and the maximal number of path
	 * compression levels.
	 * @param minNumPaths If path compression is activated, this parameter indicates which is the minimum number of 
	 * paths to be formed by the method for them to be compressed.
	 * @param reversePaths Passed on to the path compression.
	 * @return A deterministic letter finite state automaton containing the words in the file named fileName.
	 * @throws FiniteStateProcessingException if the file could not be read
	 */

	public static LetterDynamicFSA MinDetAutomatonFromListOfWords(String fileName,
					String inputCharacterSet,
					  boolean withPathCompression,
					  int repetition,
					  int minNumPaths,
					  boolean reversePaths)
		throws FiniteStateProcessingException {

			String[] data;

			try {
				// Any failure while reading is reported as a single FiniteStateProcessingException
				// that carries only the file name.
				data = Files.FileToStringArray(fileName,inputCharacterSet);
			} catch (Exception e) {
				throw new FiniteStateProcessingException("Could not read from file: "+fileName);
			}
			return ( MinDetAutomatonFromListOfWords(data,
										  withPathCompression,
			 							  repetition,
							 			  minNumPaths,
							 	          reversePaths));
	}

	/**
	 * Same as MinDetAutomatonFromListOfWords(String,...), but it builds a
	 * DynamicLetterMarkedTravFSA_Impl and skips path compression.
	 */
	public static DynamicLetterMarkedTravFSAInterface MinDetAutomatonFromListOfWordsX(String fileName,
					String inputCharacterSet,
					  boolean withPathCompression,
					  int repetition,
					  int minNumPaths,
					  boolean reversePaths)
		throws FiniteStateProcessingException {

			String[] data;

			try {
				data = Files.FileToStringArray(fileName,inputCharacterSet);
			} catch (Exception e) {
				throw new FiniteStateProcessingException("Could not read from file: "+fileName);
			}

			return (MinDetAutomatonFromListOfWordsX(data,
										  withPathCompression,
				 							  repetition,
							 			  minNumPaths,
							 	          reversePaths));
	}

	/**
	 * Generates a string encoding for a transition list.
	 * @param isFinal boolean indicating if the state corresponding to the transition list is final
	 * @param transitions the TransitionArrayList defining the transition list
	 * @return the string encoding of the transition list.
	 */
	private static String transitionListToString(boolean isFinal, TransitionArrayList transitions) {
		// Key format: '1' or '0' for final, then "symbol$target$" for each transition, in list
		// order.
		StringBuffer Result = new StringBuffer();
		if (isFinal) Result.append('1');
		else Result.append('0');
		if (transitions!=null) {
			int len = transitions.size();
			for (int i=0;i<len;i++) {
				Result.append(transitions.getSymbol(i));
				Result.append('$');
				Result.append(transitions.getTarget(i));
				Result.append('$');
			}
		}
		return Result.toString();
	}

	/**
	 * Generates a simple integer array encoding for a transition list. The encoding
	 * is used internally as key in the register of states.
	 * @param isFinal boolean indicating if the state corresponding to the transition list is final
	 * @param transitions the TransitionArrayList defining the transition list
	 * @return the integer array encoding of the transition list.
	 */
	private static SimpleIntSet transitionListToSimpleIntArrayList(boolean isFinal, TransitionArrayList transitions) {
		
		// Packs a state into an int array so that equivalent states (same finality, same symbols,
		// same targets in the same order) give equal keys in the register. It reads the static
		// sizes set by the builder methods, so one of them must have run first.
		SimpleIntSet Result = new SimpleIntSet();
		int transSize = transitions.size();
		// The array length comes from the transition count, so states with different numbers of
		// transitions always get keys of different lengths.
		int[] encoding = new int[numIntsForTrans[transSize]];
		// Bit 0 is always set and bit 1 holds finality: 3 means final, 1 means non-final. The
		// first field therefore starts at bit 2.
		encoding[0] = isFinal ? 3 : 1;

		int currentInt = 0;
		int currentBit = 2;
		
		for (int currentTransition = 0;currentTransition < transSize;currentTransition++) {
			
			//Encoding of symbol
			if (numBitsForSymbols + currentBit <= 32) {
				//If the #bits for encoding the symbol can be handled by a single integer
				encoding[currentInt] |= SymbolToIndexInAlphabet[transitions.getSymbol(currentTransition)]<<currentBit;
				// The field fits in the current int. When it ends exactly on bit 32, writing moves
				// on to the next int.
				currentBit += numBitsForSymbols;
				if (currentBit >= 32) {
					currentBit = 0;
					currentInt++;
				}
			} else {
				int nextChar = SymbolToIndexInAlphabet[transitions.getSymbol(currentTransition)];
				// The field is split across two ints. The low "now" bits fill the top of the
				// current int and the rest goes to the bottom of the next. Example: currentBit 28
				// and 10 symbol bits give now = 4. Four bits stay here, six move on, and
				// currentBit becomes 28 + 10 - 32 = 6.
				int now = 32-currentBit;
				// ~(ALL1<<now) masks the low "now" bits. For now = 4 it is 0xF.
				encoding[currentInt] |= (~(ALL1<<now)&nextChar)<<currentBit;
				currentInt++;
				// Unsigned shift, so only the high part of the value lands in the next int.
				encoding[currentInt] = nextChar>>>now;
				// Adding numBits - 32 gives the bit position just past the remainder in the new
				// int.
				currentBit += CnumBitsForSymbols;
			}
			
			//Encoding of target
			if (numBitsForStates + currentBit <= 32) {
				//If the #bits for encoding the target can be handled by a single integer
				encoding[currentInt] |= transitions.getTarget(currentTransition)<<currentBit;
				currentBit += numBitsForStates;
				if (currentBit >= 32) {
					currentBit = 0;
					currentInt++;
				}
			} else {
				int nextChar = transitions.getTarget(currentTransition);
				int now = 32-currentBit;
				encoding[currentInt] |= (~(ALL1<<now)&nextChar)<<currentBit;
				currentInt++;
				encoding[currentInt] = nextChar>>>now;
				currentBit += CnumBitsForStates;
			}
		}
		Result.set(encoding);
		return Result;
	}

	/**
	 * The same as above, only that the returned integer array encoding is the parameter set. This allows the
	 * reuse of existing Sets of integer arrays.
	 */
	private static void transitionListToSimpleIntArrayList(SimpleIntSet set, boolean isFinal, TransitionArrayList transitions) {
		
		// Same packing as the method above, but written into the given set, so callers can reuse
		// one SimpleIntSet.
		set.clear();
		
		int transSize = transitions.size();
		int[] encoding = new int[numIntsForTrans[transSize]];
		encoding[0] = isFinal ? 3 : 1;

		int currentInt = 0;
		int currentBit = 2;
		
		for (int currentTransition = 0;currentTransition < transSize;currentTransition++) {
			
			//Encoding of symbol
			if (numBitsForSymbols + currentBit <= 32) {
				//If the #bits for encoding the symbol can be handled by a single integer
				encoding[currentInt] |= SymbolToIndexInAlphabet[transitions.getSymbol(currentTransition)]<<currentBit;
				currentBit += numBitsForSymbols;
				if (currentBit >= 32) {
					currentBit = 0;
					currentInt++;
				}
			} else {
				int nextChar = SymbolToIndexInAlphabet[transitions.getSymbol(currentTransition)];
				int now = 32-currentBit;
				encoding[currentInt] |= (~(ALL1<<now)&nextChar)<<currentBit;
				currentInt++;
				encoding[currentInt] = nextChar>>>now;
				currentBit += CnumBitsForSymbols;
			}
			
			//Encoding of target
			if (numBitsForStates + currentBit <= 32) {
				//If the #bits for encoding the target can be handled by a single integer
				encoding[currentInt] |= transitions.getTarget(currentTransition)<<currentBit;
				currentBit += numBitsForStates;
				if (currentBit >= 32) {
					currentBit = 0;
					currentInt++;
				}
			} else {
				int nextChar = transitions.getTarget(currentTransition);
				int now = 32-currentBit;
				encoding[currentInt] |= (~(ALL1<<now)&nextChar)<<currentBit;
				currentInt++;
				encoding[currentInt] = nextChar>>>now;
				currentBit += CnumBitsForStates;
			}
		}
		set.set(encoding);
	}
	
	/**
	 * Builds a minimal automaton from a word list by incremental construction from sorted input.
	 * Only the path of the most recently added word stays unregistered. Before each new word, the
	 * part of that path that will not be shared is compared with the register and merged with an
	 * equivalent state where one exists. The data array is sorted in place, and it must not be
	 * empty because the last word is read.
	 */
	public static DynamicLetterMarkedTravFSAInterface MinDetAutomatonFromListOfWordsX(String[] data,
															  boolean withPathCompression,
															  int repetition,
															  int minNumPaths,
															  boolean reversePaths) {

        //Length of list
		int numberOfEntries = data.length;

		//Sorting of data
		Arrays.sort(data);

		//Finding the number of states and symbols in the list of words
		boolean[] charCheck = new boolean[MAX_CHAR];
		Arrays.fill(charCheck,false);
		maxNumberOfStates = 0;
		int i,j;
		for (i=0;i<numberOfEntries;i++) {
			int len = data[i].length();
			// Each word adds at most its length in new states, and the +1 covers the root. The
			// total is therefore an upper bound on the state count.
			maxNumberOfStates += len+1;
			for (j=0;j<len;j++) {
				charCheck[data[i].charAt(j)] = true;
			}
		}
		maxNumberOfSymbols = 0;

		//Summing all TRUE values in the charCheck;
		for (i=0;i<MAX_CHAR;i++) {
			if (charCheck[i]) {
				maxNumberOfSymbols++;
			}
		}

		//Linearizing the board (so no empty spots of char)
		Alphabet = new char[maxNumberOfSymbols];
		SymbolToIndexInAlphabet = new int[MAX_CHAR];	
		int count = 0;
		for (i=0;i<MAX_CHAR;i++) {
			if (charCheck[i]) {
				Alphabet[count] = (char)i;
				SymbolToIndexInAlphabet[i] = count;
				count++;
			} else
				SymbolToIndexInAlphabet[i] = -1;
		}

		//For insertion a path compression, enough symbols should be available.
		maxNumberOfSymbols += repetition;

		//Computing the number of bits for states, symbols and ints for transitions
		numBitsForStates = Memory.howManyBits(maxNumberOfStates);
		// Example: 1000 bounded states and 40 symbols give 10 and 6 bits. A state with 3
		// transitions needs 2 + 3*16 = 50 bits, which is 2 ints.
		numBitsForSymbols = Memory.howManyBits(maxNumberOfSymbols);

		CnumBitsForStates = numBitsForStates - 32;
		CnumBitsForSymbols = numBitsForSymbols - 32;

		numIntsForTrans = new int[maxNumberOfSymbols+1];
		for (i=0;i<maxNumberOfSymbols+1;i++) {
			numIntsForTrans[i] = (2 + i*(numBitsForStates + numBitsForSymbols)) / 32;
			int rest = (2 + i*(numBitsForStates + numBitsForSymbols)) % 32;
			// The remainder rounds the int count up. With 47 bits, 47/32 = 1, rest 15, so 2 ints.
			if (rest != 0)
				numIntsForTrans[i]++;
		}
		
		//Init of automaton
		DynamicLetterMarkedTravFSA_Impl A = new DynamicLetterMarkedTravFSA_Impl(3*numberOfEntries,numberOfEntries);
		// lastStateMap links each state on the unregistered path to its most recently added child.
		// Following it from a state walks down that path.
		HashMap<Integer,Integer> lastStateMap = new HashMap<Integer,Integer>();
		// The register maps a state's key to its representative. Any state with an equal key is
		// replaced by that representative.
		HashMap<SimpleIntSet,Integer> register = new HashMap<SimpleIntSet,Integer>(200000,0.75f);
		IntArrayList lastChildChain = new IntArrayList();

		int lastState,currentParent,currentChild;
		SimpleIntSet currentChildEncoding;
		Integer j1,j2,newRegisteredState,newTarget,oldState;
		// One character above the first character of the last word in sorted order. This method
		// never uses it.
		char last = (char)(data[numberOfEntries-1].charAt(0)+1);

		for (i=0;i<numberOfEntries;i++) {
			// lastState is where the longest existing prefix of the word ends. Everything below it
			// on the last path will no longer be extended.
			int prefixLength = A.longestPrefix(data[i]);
			lastState = A.delta(data[i],prefixLength,(byte)0);
			// A word that is already fully present (a duplicate, or a prefix of an earlier word
			// under this traversal) adds no states and triggers no merge.
			if (prefixLength<data[i].length()) {
				//Simplification
				//Update list of last child
				if (A.hasTransitions(lastState)) {
					lastChildChain.clear();
					lastChildChain.add(lastState);
					
					//Adding the children
					j1 = lastStateMap.get(new Integer(lastState));
					while (j1 != null) {
						lastChildChain.add(j1);
						j1 = lastStateMap.get(j1);
					}

					//Performing register replacements from last to first child
					for (int k=lastChildChain.size()-1;k>=1;k--) {						
						currentParent = lastChildChain.get(k-1);
						currentChild = lastChildChain.get(k);
						
						currentChildEncoding = transitionListToSimpleIntArrayList(A.isFinalState(currentChild),A.getTransitions(currentChild));
						
						if (register.containsKey(currentChildEncoding)) {
							
							newTarget = register.get(currentChildEncoding);
							// Redirects the parent's edge to the equivalent registered state. The
							// child is then dropped from the automaton and from the chain map.
							A.modifyTargetInFirstTransition(currentParent,currentChild,newTarget);
							// The parent's last child is now the representative, which has no
							// entry of its own in lastStateMap, so the walk stops there.
							lastStateMap.put(new Integer(currentParent),newTarget);
							A.removeState(currentChild);
							lastStateMap.remove(new Integer(currentChild));
							
						} else {

							newRegisteredState = new Integer(currentChild);
							register.put(currentChildEncoding,newRegisteredState);
							// A registered state is finished and is no longer followed as part of
							// the open path.
							lastStateMap.remove(newRegisteredState);
		
						}
					}
				}
				// Appends the remaining suffix and returns the new states in order from top to
				// bottom. They are chained in lastStateMap so the next merge can find them.
				IntArrayList newStates = A.addWordReturnNewStates(lastState,data[i],prefixLength);
				if (newStates.size()>0) {
					lastStateMap.put(new Integer(lastState),j2 = new Integer(newStates.get(0)));
					int len = newStates.size()-1;
					for (j=0;j<len;j++) {
						oldState = j2;
						lastStateMap.put(oldState, j2 = new Integer(newStates.get(j+1)));
					}
				}
			}
		}
	
		//Simplification
		//Update list of last child
		lastChildChain.clear();
		lastChildChain.add(0);
		
		//Adding the children
		j1 = lastStateMap.get(new Integer(0));
		while (j1 != null) {
			lastChildChain.add(j1);
			j1 = lastStateMap.get(j1);
		}

		//Performing register replacements from last to first child
		for (int k=lastChildChain.size()-1;k>=1;k--) {						
			currentParent = lastChildChain.get(k-1);
			currentChild = lastChildChain.get(k);
			currentChildEncoding = transitionListToSimpleIntArrayList(A.isFinalState(currentChild),A.getTransitions(currentChild));

			if (register.containsKey(currentChildEncoding)) {
				
				newTarget = register.get(currentChildEncoding);
				A.modifyTargetInFirstTransition(currentParent,currentChild,newTarget);
				lastStateMap.put(new Integer(currentParent),newTarget);
				A.removeState(currentChild);
				lastStateMap.remove(new Integer(currentChild));
				
			} else {
				newRegisteredState = new Integer(currentChild);				
				register.put(currentChildEncoding,newRegisteredState);
				lastStateMap.remove(newRegisteredState);
			}
		}

	
		return A;
		
	}

    // Builds a minimal automaton from a sorted file of strings, which is read twice in blocks:
    // once to collect the alphabet and the state bound, once to insert the strings.
	public static DynamicLetterMarkedTravFSAInterface MinDetAutomatonFromSortedListOfStringsInFile(String fileName,
                                                          String inputCharset,
                                                          int blockSize,
                                                          char separator,
                                                          boolean withPathCompression,
                                                          int repetition,
                                                          int minNumPaths,
                                                          boolean reversePaths)
    throws IOException {

        int i,j;

        boolean[] charCheck = new boolean[MAX_CHAR];
        Arrays.fill(charCheck,false);
        maxNumberOfStates = 0;
        StringArrayList stringBlock;

        // Open the fileInputStream with the correct characterset
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),inputCharset), blockSize);
        // Check for Byte Order Mark, skip it if
        in.mark(1);
        int FirstSymbol = in.read();
        if (FirstSymbol != 0xFEFF) {
            in.reset();
        }

        stringBlock = new StringArrayList(blockSize);

        // First pass: only counts states and marks the characters used. No automaton is built yet.
        while (true) {
            stringBlock.clear();
            Files.readMarkedStringsFromBuffer(stringBlock,in,blockSize,separator);
            int stringBlockSize = stringBlock.size();
            // Stop condition
            if (stringBlockSize == 0) {
                break;
            }

            // Finding the number of states and symbols in the list of words
            for (i=0;i<stringBlockSize;i++) {
                String next = stringBlock.get(i);
                int len = next.length();
                maxNumberOfStates += len+1;
                for (j=0;j<len;j++) {
                    charCheck[next.charAt(j)] = true;
                }
            }
        }
        // The sizes below must be known before any key is encoded, which is why the file is read a
        // second time.
        in.close();

        maxNumberOfSymbols = 0;

        // Summing all TRUE values in the charCheck;
        for (i=0;i<MAX_CHAR;i++) {
            if (charCheck[i]) {
                maxNumberOfSymbols++;
            }
        }

        // Linearizing the board (so no empty spots of char)
        Alphabet = new char[maxNumberOfSymbols];
        SymbolToIndexInAlphabet = new int[MAX_CHAR];
        int count = 0;
        for (i=0;i<MAX_CHAR;i++) {
            if (charCheck[i]) {
                Alphabet[count] = (char)i;
                SymbolToIndexInAlphabet[i] = count;
                count++;
            } else {
                SymbolToIndexInAlphabet[i] = -1;
            }
        }

        // For insertion a path compression, enough symbols should be available.
        maxNumberOfSymbols += repetition;

        //Computing the number of bits for states, symbols and ints for transitions
        numBitsForStates = Memory.howManyBits(maxNumberOfStates);
        numBitsForSymbols = Memory.howManyBits(maxNumberOfSymbols);

        CnumBitsForStates = numBitsForStates - 32;
        CnumBitsForSymbols = numBitsForSymbols - 32;

        numIntsForTrans = new int[maxNumberOfSymbols+1];
        for (i=0;i<maxNumberOfSymbols+1;i++) {
            numIntsForTrans[i] = (2 + i*(numBitsForStates + numBitsForSymbols)) / 32;
            int rest = (2 + i*(numBitsForStates + numBitsForSymbols)) % 32;
            if (rest != 0)
                numIntsForTrans[i]++;
        }

        //Init of automaton
        DynamicLetterMarkedTravFSA_Impl A = new DynamicLetterMarkedTravFSA_Impl(100000,100000);
        HashMap<Integer,Integer> lastStateMap = new HashMap<Integer,Integer>();
        // The register is sized from the state bound, about one register entry per three bounded
        // states.
        HashMap<SimpleIntSet,Integer> register = new HashMap<SimpleIntSet,Integer>(maxNumberOfStates/3,0.75f);
        IntArrayList lastChildChain = new IntArrayList();

        int lastState,currentParent,currentChild;
        SimpleIntSet currentChildEncoding;
        Integer j1,j2,newRegisteredState,newTarget,oldState;

        in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),inputCharset), blockSize);
        in.mark(1);
        FirstSymbol = in.read();
        if (FirstSymbol != 0xFEFF) {
            in.reset();
        }

        stringBlock.clear();
        int cc = 0;
        while (true) {
            stringBlock.clear();
            // This pass uses a different reader from the first pass. The strings counted in the
            // first pass and the strings inserted here have to match, or the computed bit widths
            // may be too small.
            Files.readMarkedStringsFromBufferWithoutSeparators(stringBlock,in,blockSize,separator);
            int innerBlockSize = stringBlock.size();
            // Stop condition
            if (innerBlockSize == 0) {
                break;
            }

            for (i=0;i<innerBlockSize;i++) {
                String nextString = stringBlock.get(i);
                int prefixLength = A.longestPrefix(nextString);
                lastState = A.delta(nextString,prefixLength,(byte)0);
                if (prefixLength<nextString.length()) {
                    //Simplification
                    //Update list of last child
                    if (A.hasTransitions(lastState)) {
                        lastChildChain.clear();
                        lastChildChain.add(lastState);

                        //Adding the children
                        j1 = lastStateMap.get(new Integer(lastState));
                        while (j1 != null) {
                            lastChildChain.add(j1);
                            j1 = lastStateMap.get(j1);
                        }

                        //Performing register replacements from last to first child
                        for (int k=lastChildChain.size()-1;k>=1;k--) {
                            currentParent = lastChildChain.get(k-1);
                            currentChild = lastChildChain.get(k);
                            currentChildEncoding = transitionListToSimpleIntArrayList(A.isFinalState(currentChild),A.getTransitions(currentChild));
                            if (register.containsKey(currentChildEncoding)) {
                                newTarget = register.get(currentChildEncoding);
                                A.modifyTargetInFirstTransition(currentParent,currentChild,newTarget);
                                lastStateMap.put(new Integer(currentParent),newTarget);
                                A.removeState(currentChild);
                                lastStateMap.remove(new Integer(currentChild));
                            } else {
                                newRegisteredState = new Integer(currentChild);
                                register.put(currentChildEncoding,newRegisteredState);
                                lastStateMap.remove(newRegisteredState);
                            }
                        }
                    }

                    IntArrayList newStates = A.addWordReturnNewStates(lastState,nextString,prefixLength);
                    if (newStates.size()>0) {
                        lastStateMap.put(new Integer(lastState),j2 = new Integer(newStates.get(0)));
                        int len = newStates.size()-1;
                        for (j=0;j<len;j++) {
                            oldState = j2;
                            lastStateMap.put(oldState, j2 = new Integer(newStates.get(j+1)));
                        }
                    }
                }
            }
            // Counts blocks read. The value is not used afterwards.
            cc++;
        }
        in.close();

        //Simplification
        //Update list of last child
        lastChildChain.clear();
        lastChildChain.add(0);

        //Adding the children
        j1 = lastStateMap.get(new Integer(0));
        while (j1 != null) {
            lastChildChain.add(j1);
            j1 = lastStateMap.get(j1);
        }

        //Performing register replacements from last to first child
        for (int k=lastChildChain.size()-1;k>=1;k--) {
            currentParent = lastChildChain.get(k-1);
            currentChild = lastChildChain.get(k);
            currentChildEncoding = transitionListToSimpleIntArrayList(A.isFinalState(currentChild),A.getTransitions(currentChild));
            if (register.containsKey(currentChildEncoding)) {
                newTarget = register.get(currentChildEncoding);
                A.modifyTargetInFirstTransition(currentParent,currentChild,newTarget);
                lastStateMap.put(new Integer(currentParent),newTarget);
                A.removeState(currentChild);
                lastStateMap.remove(new Integer(currentChild));
            } else {
                newRegisteredState = new Integer(currentChild);
                register.put(currentChildEncoding,newRegisteredState);
                lastStateMap.remove(newRegisteredState);
            }
        }

        return A;

    }

	/**
	 * Generates a minimal deterministic automaton from a set of words given in an
	 * array of strings. The operation takes place in main memory.
	 *
	 * @param data The words; the array is sorted by this method.
	 * @param withPathCompression True means path compression is applied to the resulting automaton.
	 * @param repetition The number of additionally reserved symbols and the maximal number of path
	 * compression levels.
	 * @param minNumPaths If path compression is activated, this parameter indicates which is the minimum number of 
	 * paths to be formed by the method for them to be compressed.
	 * @param reversePaths Passed on to the path compression.
	 * @return A deterministic letter finite state automaton containing the words in data.
	 */
	public static LetterDynamicFSA MinDetAutomatonFromListOfWords(String[] data,
									boolean withPathCompression,
									int repetition,
									int minNumPaths,
									boolean reversePaths) {


        //Length of list
		int numberOfEntries = data.length;

		//Sorting of data
		Arrays.sort(data);

		//Finding the number of states and symbols in the list of words
		boolean[] charCheck = new boolean[MAX_CHAR];
		Arrays.fill(charCheck,false);
		maxNumberOfStates = 0;
		int i,j;
		for (i=0;i<numberOfEntries;i++) {
			int len = data[i].length();
			maxNumberOfStates += len+1;
			for (j=0;j<len;j++) {
				charCheck[data[i].charAt(j)] = true;
			}
		}
		maxNumberOfSymbols = 0;

		//Summing all TRUE values in the charCheck;
		for (i=0;i<MAX_CHAR;i++) {
			if (charCheck[i]) {
				maxNumberOfSymbols++;
			}
		}

		//Linearizing the board (so no empty spots of char)
		Alphabet = new char[maxNumberOfSymbols];
		SymbolToIndexInAlphabet = new int[MAX_CHAR];	
		int count = 0;
		for (i=0;i<MAX_CHAR;i++) {
			if (charCheck[i]) {
				Alphabet[count] = (char)i;
				SymbolToIndexInAlphabet[i] = count;
				count++;
			} else
				SymbolToIndexInAlphabet[i] = -1;
		}


		// This count excludes the reserved extra symbols, which are added next.
		System.out.println("NumberofSymbols: " + maxNumberOfSymbols);
		
		//For insertion a path compression, enough symbols should be available.
		maxNumberOfSymbols += repetition;

		//Computing the number of bits for states, symbols and ints for transitions
		numBitsForStates = Memory.howManyBits(maxNumberOfStates);
		numBitsForSymbols = Memory.howManyBits(maxNumberOfSymbols);

		System.out.println("NumberofBitsForAlphabet: " + Memory.howManyBits(maxNumberOfSymbols));
		System.out.println("NumberofBitsForStates: " + Memory.howManyBits(maxNumberOfStates));
		
		CnumBitsForStates = numBitsForStates - 32;
		CnumBitsForSymbols = numBitsForSymbols - 32;

		numIntsForTrans = new int[maxNumberOfSymbols+1];
		for (i=0;i<maxNumberOfSymbols+1;i++) {
			numIntsForTrans[i] = (2 + i*(numBitsForStates + numBitsForSymbols)) / 32;
			int rest = (2 + i*(numBitsForStates + numBitsForSymbols)) % 32;
			if (rest != 0)
				numIntsForTrans[i]++;
		}
		
		//Init of automaton
		LetterDynamicFSA A = new LetterDynamicFSA(100000,100000,true);
		HashMap<Integer,Integer> lastStateMap = new HashMap<Integer,Integer>();
		HashMap<SimpleIntSet,Integer> register = new HashMap<SimpleIntSet,Integer>(100000,0.75f);
		IntArrayList lastChildChain = new IntArrayList();

		int lastState,currentParent,currentChild;
		SimpleIntSet currentChildEncoding;
		Integer j1,j2,newRegisteredState,newTarget,oldState;
		// This first marker for path compression is one above the first character of the last
		// sorted word. Every word starts with a character no greater than last - 1, so it sorts
		// after them.
		char last = (char)(data[numberOfEntries-1].charAt(0)+1);

		System.out.println("Start Insertion");
		for (i=0;i<numberOfEntries;i++) {
			int prefixLength = A.longestPrefix(data[i]);
			lastState = A.delta(data[i],prefixLength);
			if (prefixLength<data[i].length()) {
				//Simplification
				//Update list of last child
				if (A.hasChildren(lastState)) {
					lastChildChain.clear();
					lastChildChain.add(lastState);
					
					//Adding the children
					j1 = lastStateMap.get(new Integer(lastState));
					while (j1 != null) {
						lastChildChain.add(j1);
						j1 = lastStateMap.get(j1);
					}
					//Performing register replacements from last to first child
					for (int k=lastChildChain.size()-1;k>=1;k--) {						
						currentParent = lastChildChain.get(k-1);
						currentChild = lastChildChain.get(k);
						currentChildEncoding = transitionListToSimpleIntArrayList(A.isFinalState(currentChild),A.getTransitions(currentChild));					
						if (register.containsKey(currentChildEncoding)) {
							newTarget = register.get(currentChildEncoding);
							A.replaceTarget(currentParent,currentChild,newTarget.intValue());
							lastStateMap.put(new Integer(currentParent),newTarget);
							A.removeState(currentChild);
							lastStateMap.remove(new Integer(currentChild));
						} else {
							newRegisteredState = new Integer(currentChild);
							register.put(currentChildEncoding,newRegisteredState);
							lastStateMap.remove(newRegisteredState);
						}
					}
				}
				IntArrayList newStates = A.addSufixReturnNewStates(lastState,data[i], prefixLength);
				if (newStates.size()>0) {
					lastStateMap.put(new Integer(lastState),j2 = new Integer(newStates.get(0)));
					int len = newStates.size()-1;
					for (j=0;j<len;j++) {
						oldState = j2;
						lastStateMap.put(oldState, j2 = new Integer(newStates.get(j+1)));
					}
				}
			}
		}
		
		//Simplification
		//Update list of last child
		lastChildChain.clear();
		lastChildChain.add(0);
		
		//Adding the children
		j1 = lastStateMap.get(new Integer(0));
		while (j1 != null) {
			lastChildChain.add(j1);
			j1 = lastStateMap.get(j1);
		}

		//Performing register replacements from last to first child
		for (int k=lastChildChain.size()-1;k>=1;k--) {						
			currentParent = lastChildChain.get(k-1);
			currentChild = lastChildChain.get(k);
			currentChildEncoding = transitionListToSimpleIntArrayList(A.isFinalState(currentChild),A.getTransitions(currentChild));
			if (register.containsKey(currentChildEncoding)) {
				newTarget = register.get(currentChildEncoding);
				A.replaceTarget(currentParent,currentChild,newTarget.intValue());
				lastStateMap.put(new Integer(currentParent),newTarget);
				A.removeState(currentChild);
				lastStateMap.remove(new Integer(currentChild));
			} else {
				newRegisteredState = new Integer(currentChild);				
				register.put(currentChildEncoding,newRegisteredState);
				lastStateMap.remove(newRegisteredState);
			}
		}

		System.out.println("Automaton without path compression");
		A.printOverview();
		System.out.println("-----------------------------------------");	
	
		if (withPathCompression) {
			System.out.println("Path Compression active");
			// Up to "repetition" compression levels, matching the number of extra symbols reserved
			// in the bit width.
			for (int loop=0;loop<repetition;loop++) {
				String[] Paths = A.compressSimplePaths(lastStateMap,
														register,
														new String(new Character(last).toString()),
														reversePaths);
				// Stops early when a level yields fewer paths than minNumPaths, since compressing
				// them is not considered worthwhile.
				if (Paths.length<minNumPaths) break;
				System.out.println("Path Compression level: "+loop);
				System.out.println(" #paths " + Paths.length);
				numberOfEntries=Paths.length;

				// The new marker character must have a valid symbol index before any key
				// containing it is encoded. Without this it would map to -1.
				if (!charCheck[last]) {
					charCheck[last] = true;
					SymbolToIndexInAlphabet[last] = Alphabet.length+loop;
				}

				//Insertion of data
				Arrays.sort(Paths);
				numberOfEntries=Paths.length;
				for (i=0;i<numberOfEntries;i++) {
					int prefixLength = A.longestPrefix(Paths[i]);
					lastState = A.delta(Paths[i],prefixLength);
					//Simplification
					if (A.hasChildren(lastState)) {
						//Update list of last child
						lastChildChain.clear();
						lastChildChain.add(lastState);
						
						//Adding the children
						j1 = lastStateMap.get(new Integer(lastState));
						while (j1 != null) {
							lastChildChain.add(j1);
							j1 = lastStateMap.get(j1);
						}

						//Performing register replacements from last to first child
						for (int k=lastChildChain.size()-1;k>=1;k--) {						
							currentParent = lastChildChain.get(k-1);
							currentChild = lastChildChain.get(k);
							currentChildEncoding = transitionListToSimpleIntArrayList(A.isFinalState(currentChild),A.getTransitions(currentChild));
							if (register.containsKey(currentChildEncoding)) {
								newTarget = register.get(currentChildEncoding);
								A.replaceTarget(currentParent,currentChild,newTarget.intValue());
								lastStateMap.put(new Integer(currentParent),newTarget);
								A.removeState(currentChild);
								lastStateMap.remove(new Integer(currentChild));
							} else {
								newRegisteredState = new Integer(currentChild);
								register.put(currentChildEncoding,newRegisteredState);
								lastStateMap.remove(newRegisteredState);
							}
						}
					}
					IntArrayList newStates = A.addSufixReturnNewStates(lastState, Paths[i], prefixLength);
					if (newStates.size()>0) {
						lastStateMap.put(new Integer(lastState),j2=new Integer(newStates.get(0)));
						int len = newStates.size()-1;
						for (j=0;j<len;j++) {
							oldState = j2;
							lastStateMap.put(oldState, j2 = new Integer(newStates.get(j+1)));
						}
					}
				}

				//Simplification
				//Update list of last child
				lastChildChain.clear();
				lastChildChain.add(0);
				
				//Adding the children
				j1 = lastStateMap.get(new Integer(0));
				while (j1 != null) {
					lastChildChain.add(j1);
					j1 = lastStateMap.get(j1);
				}

				//Performing register replacements from last to first child
				for (int k=lastChildChain.size()-1;k>=1;k--) {						
					currentParent = lastChildChain.get(k-1);
					currentChild = lastChildChain.get(k);
					currentChildEncoding = transitionListToSimpleIntArrayList(A.isFinalState(currentChild),A.getTransitions(currentChild));
					if (register.containsKey(currentChildEncoding)) {
						newTarget = register.get(currentChildEncoding);
						A.replaceTarget(currentParent,currentChild,newTarget.intValue());
						lastStateMap.put(new Integer(currentParent),newTarget);
						A.removeState(currentChild);
						lastStateMap.remove(new Integer(currentChild));
					} else {
						newRegisteredState = new Integer(currentChild);				
						register.put(currentChildEncoding,newRegisteredState);
						lastStateMap.remove(newRegisteredState);
					}
				}
				// The next level's marker is one above the first char of the last sorted path, so
				// it differs from the marker used at this level.
				last = (char)(Paths[numberOfEntries-1].charAt(0)+1);
				System.out.println("Automaton after path compression level: " + loop);
				A.printOverview();
				System.out.println("----------------------------------------" + loop);
				
			}
		}

		System.out.println("Final Compressed Automaton");
		A.printOverview();
		
		return A;
		
	}

	

/**
	 * Reads in a list of entries and is creating an input file for a determinstic letter automaton. It
	 * converts the file considering the structure of the file. There is an input file needed, where the
	 * attribute names are stored in the same order as the coding should be created.
	 *
	 * @param AttributeFile The file name of the file containing the attribute names, one per line; names
	 * starting with '$' denote string-valued attributes.
	 *
	 * @param ListFile The file name name of the file containing the words in the following format:
	 * Name of Entry:Attribute 1: Attribute Value 1, Attribute 2: Attribute Value2, etc.
	 * There should be one line in the file for each feature-value combination.
	 *
	 * @return Returns the encoded data for the feature structure.
	 * @throws FiniteStateProcessingException the thrown FiniteStateProcessingException
	 */

	private static String[] prepareInput(String AttributeFile,
										 String ListFile,
										 String InputCs,
										 char InputSeparator)
		throws FiniteStateProcessingException {
							 	
		//Managing resources
		ArrayList<String> ConvertedData = new ArrayList<String>();

		//Statistics about gazetteer
		int averageLength = 0;
		
		//Read in all possible Attributes, Map(Attribute String,Int)
		HashMap<String, Integer> AttributeMapping = new HashMap<String, Integer>();
		
		String[] Attributes;

		try {
			Attributes = Files.FileToStringArray(AttributeFile,InputCs);
		} catch (Exception e) {
			throw new FiniteStateProcessingException("Could not read from file: "+AttributeFile);
		}


		boolean[] StringValuedAttribute = new boolean[Attributes.length];
	
		//Managing the AttributeMapping, String->int and for each attribute
		//one counter
		for (int i=0;i<Attributes.length;i++) { 
			// A leading '$' marks a string-valued attribute. The '$' is removed from the lookup
			// name, and an empty line in the attribute file would fail at charAt(0).
			if (Attributes[i].charAt(0)=='$') {
				AttributeMapping.put(Attributes[i].substring(1), new Integer(i));
				StringValuedAttribute[i] = true;
		}			
			else {
				AttributeMapping.put(Attributes[i], new Integer(i));
				StringValuedAttribute[i] = false;
		}			
		}
		
		// If the attribute file lists one name twice, the map holds fewer entries than
		// Attributes.length and later indexes by attribute number go past this size.
		int NumberAttributes = AttributeMapping.size();
		int[] valueCounters = new int[NumberAttributes];
		HashMap[] AttributeValueMapping = new HashMap[NumberAttributes];
		
		for (int i=0;i<NumberAttributes;i++) {
			AttributeValueMapping[i] = new HashMap<String,Integer>();
			//Initializing the counters for a attribute
			if (!StringValuedAttribute[i]) valueCounters[i] = 0;
			else valueCounters[i] = -1;
		}
		
		//Determing a starting point for determining the correct
		//application of the coding according to the importance
		int firstNotStringValued = -1;
		
		// The first closed-valued attribute is the starting candidate for the maximum search. It
		// stays -1 when all attributes are string-valued.
		for (int i=0;i<NumberAttributes;i++) {
			if (!StringValuedAttribute[i]) {
				firstNotStringValued = i;
				break;
			}
		}
	
		//First pass over entries, to determine the importance of a 
		//certain attribute.
		//Allocating attribute value pairs with small numbers in the
		//automaton allows for a greater reusability of existing
		//automaton structures

		int count = 0;
		
		//Phase 1: Identifying the different symbols with as few
		//statistics about the occurences as possible 
				
		try {
			BufferedReader in =
				new BufferedReader(new InputStreamReader(new FileInputStream(ListFile),InputCs));
				
			// Check for Byte Order Mark, skip it if
			in.mark(1);
			int FirstSymbol = in.read();
			if (FirstSymbol != 0xFEFF) {
				in.reset();
			}

			count = 0;
			String Line;
			
		    while ((Line = in.readLine()) !=null) {
				Line = Line.trim();

				if ((Line.length()>0) && (Line.charAt(0)!='#')) {

					//Statistics about gazetteer entries
					averageLength += Line.length();
					// The entry name, the attribute names and the values are all split on ':' and
					// on the separator, so none of them can contain these characters.
					StringTokenizer ST = new StringTokenizer(Line,":"+InputSeparator+"\n"+"\r");
					String NextEntry = null;
					// A line with no separator is rejected, even if it has ':'.
					if ((Line.indexOf(InputSeparator)!=-1)&&(ST.hasMoreTokens())) NextEntry = ST.nextToken().trim();
					else {
						in.close();
						exceptionMessage("Syntax error at line: " + count);
					}
										
					while (ST.hasMoreTokens()) {						
						String NextAttr = null;
						String NextValue = null;			

						try {
							//Parsing the string
							NextAttr = ST.nextToken().trim();		
							if (NextAttr.length() == 0) {
								in.close();
								exceptionMessage("Syntax error at line: " + count + " -> Missing attribute name");
							}
							NextValue = ST.nextToken().trim();
							if (NextValue.length() == 0) {
								in.close();
								exceptionMessage("Syntax error at line: " + count + " Missing attribute value");
							}
							
						} catch (NoSuchElementException e) {
							in.close();
							exceptionMessage("Syntax error at line: " + count);
						}
						Integer Code = AttributeMapping.get(NextAttr);
						if (Code==null) {
							in.close();
							exceptionMessage("Syntax error at line: " + count + " Attribute name "+NextAttr+" unknown.");
						}
						//Converting to correct reference
						int CCode = ((Integer)Code).intValue();
						
						if (!StringValuedAttribute[CCode]) {
							Integer ValueCode = (Integer)AttributeValueMapping[CCode].get(NextValue);
							if (ValueCode == null) {
								// Value codes are handed out per attribute in order of first
								// appearance: 0, 1, 2 and so on. valueCounters ends as the number
								// of distinct values.
								int NextValueInt = valueCounters[CCode]++;
								AttributeValueMapping[CCode].put(NextValue,new Integer(NextValueInt));
							}							
						}						
					}
					count++;
				}				
			}			
			
			in.close();			

		} catch (FileNotFoundException e) {
			exceptionMessage("File Not Found:" + ListFile);
	    } catch (IOException e) {
	    	exceptionMessage("IO Exception while processing file: " + ListFile);
		}
		
		//Generating refinement ordering for the enumeration of attributes
		int howManyAttributes = 0;
		for (int i=0;i<NumberAttributes;i++)
			if (!StringValuedAttribute[i]) howManyAttributes++;
		
		int[] OrderOfCodingAttributes = new int[howManyAttributes];
		
		if (firstNotStringValued!=-1) {
			
			//Copying the counters to an array for modification and in order
			//not to disturb the algorithm for determining the mapping
			//between attribute names and symbols
			int[] valueCountersCopy = new int[valueCounters.length];
			
			for (int i=0;i<valueCountersCopy.length;i++) {
				valueCountersCopy[i] = valueCounters[i];
			}
			
			//Order of the coding attributes ==>Sorting of the array
			for (int i=0;i<howManyAttributes;i++) {
				//Setting firstNotStringvalued as starting point for
				//determining of attribute 
				int max = firstNotStringValued;
				for (int j=0;j<valueCountersCopy.length;j++) {
					if (valueCountersCopy[j]>valueCountersCopy[max]) {
						max = j;
					}
				}
				OrderOfCodingAttributes[i] = max;
				//Sorting out the current max
				valueCountersCopy[max] = -1;
			}						
		}
		//Phase 2: Identify platform for each entry
		int[] CurrAttrVal;

		CurrAttrVal = new int[NumberAttributes];
		
		for (int i=0;i<NumberAttributes;i++) {
			//-1 is special value, symbolizes nonexisting tuple
			CurrAttrVal[i] = -1;
		}
		
		int patternYes = 0;
		int patternNo = 0;
							
		try {

			BufferedReader in =
				new BufferedReader(new InputStreamReader(new FileInputStream(ListFile),InputCs));
			
			count = 0;

			// Check for Byte Order Mark, skip it if
			in.mark(1);
			int FirstSymbol = in.read();
			if (FirstSymbol != 0xFEFF) {
				in.reset();
			}

			//Controlling the index assignment
			String LastEntry = new String();
			// currentIndex numbers consecutive lines that have the same entry name: 0, 1, 2 and so
			// on. Lines for one entry must be adjacent, or the numbering restarts.
			int currentIndex=0;			
			String Line;
			
		    while ((Line = in.readLine()) !=null) {
				Line = Line.trim();
								
				if ((Line.length()>0) && (Line.charAt(0)!='#')) {

					StringTokenizer ST = new StringTokenizer(Line,":"+InputSeparator+"\n"+"\r");
					String NextEntry = null;
					
					if ((Line.indexOf(InputSeparator)!=-1)&&(ST.hasMoreTokens())) NextEntry = ST.nextToken().trim();
					else {
						in.close();
						exceptionMessage("Syntax error at line: "+count);
					}
										
					if (LastEntry.compareTo(NextEntry)==0) {
						currentIndex++;
					} else {
						LastEntry = new String(NextEntry);
						currentIndex=0;
					}
						
					while (ST.hasMoreTokens()) {						
						String NextAttr = null;
						String NextValue = null;

						try {
							//Parsing the string
							NextAttr = ST.nextToken().trim();
							if (NextAttr.length() == 0) {
								in.close();
								exceptionMessage("Syntax error at line: " + count + " -> Missing attribute name");
							}
							NextValue = ST.nextToken().trim();
							if (NextValue.length() == 0) {
								in.close();
								exceptionMessage("Syntax error at line: " + count + " Missing attribute value");
							}														
						} catch (NoSuchElementException e) {
							in.close();
							exceptionMessage("Syntax error at line: " + count);
						}
						// Pass 1 already rejected unknown names, so the lookup here is expected to
						// succeed.
						Integer Code = AttributeMapping.get(NextAttr);

						int CCode = ((Integer)Code).intValue();
						
						// CurrAttrVal is reset after every line, so this only catches an attribute
						// repeated within one line.
						if (CurrAttrVal[CCode]!=-1) {
							in.close();
							exceptionMessage("Syntax error at line: " + count + " Double occurence of attribute: "+NextAttr);
						}
						if (StringValuedAttribute[CCode]) {
							//Trick ==> just set to 1
							//Formation of pattern

							CurrAttrVal[CCode] = 1;
							// The value is replaced by a formation pattern relative to the entry
							// name when FormingPattern returns one, and stored as it is otherwise.
							String Pattern = StringFunctions.FormingPattern(NextEntry,NextValue);
							if (Pattern==null) {
								// Format: entry ':' index, then the attribute code as a single
								// char, then the value or pattern.
								ConvertedData.add(NextEntry+':'+currentIndex+(char)CCode+NextValue);
								patternNo++;
							} else {
								patternYes++;
								ConvertedData.add(NextEntry+':'+currentIndex+(char)CCode+Pattern);
							}
						} else {
							Integer ValueCode = (Integer)AttributeValueMapping[CCode].get(NextValue);
							CurrAttrVal[CCode] = ValueCode.intValue();
						}
					}

					count++;
		
					//New Entry
					StringBuffer Next = new StringBuffer();

					// Format: entry ':' index, followed by a (code char, value char) pair for each
					// closed-valued attribute present on the line, in coding order.
					Next.append(NextEntry);
					Next.append(':');
					Next.append(currentIndex);
					
					boolean any = false;
					for (int i=0;i<howManyAttributes;i++) {					
						if (CurrAttrVal[OrderOfCodingAttributes[i]]!=-1) {
							Next.append((char)OrderOfCodingAttributes[i]);
							Next.append((char)CurrAttrVal[OrderOfCodingAttributes[i]]);
							any = true;
						}
					}
					
					for (int i=0;i<NumberAttributes;i++) {					
						CurrAttrVal[i] = -1;
					}
					
					if (any) {
						ConvertedData.add(Next.toString());
					}					
				}				
			}			
			in.close();
		} catch (FileNotFoundException e) {
			exceptionMessage("File Not Found:" + ListFile);
	    } catch (IOException e) {
	    	exceptionMessage("IO Exception while processing file: " + ListFile);
		}

		System.out.println("Gazetteer Information");
		System.out.println("Number of Entries: " + count);
		// Integer average. The line count must be non-zero here.
		System.out.println("Average Line length in gazetteer sources: " + averageLength/count);
		System.out.println("Formation pattern applicability: " + ((double)patternYes/(patternNo+patternYes)));
		int strValAttr = 0;
		for (int i=0;i<StringValuedAttribute.length;i++) {
			if (StringValuedAttribute[i]) strValAttr++;			
		}
		System.out.println("#String-valued Attributes: "+strValAttr);
		
		int len = ConvertedData.size();
		String[] RESULT = new String[len];
		for (int i=0;i<len;i++) {
			RESULT[i] = (String)ConvertedData.get(i); 
		}
		return RESULT;
	}

/**
	 * Reads in a list of entries and is creating an input file for a determinstic letter automaton. It
	 * converts the file considering the structure of the file. There is an input file needed, where the
	 * attribute names are stored in the same order as the coding should be created. Converts the file
	 * according to Kowaltowski's method.
	 *
	 * @param AttributeFile The file name of the file containing the attribute names, one per line; names
	 * starting with '$' denote string-valued attributes.
	 *
	 * @param ListFile The file name name of the file containing the words in the following format:
	 * Name of Entry:Attribute 1: Attribute Value 1, Attribute 2: Attribute Value2, etc.
	 * There should be one line in the file for each feature-value combination.
	 *
	 * @return Returns the encoded data for the feature structure.
	 */

	private static String[] prepareInputAlaKowaltowski(String AttributeFile,
										 String ListFile,
										 String InputCs,
										 char InputSeparator)
		throws FiniteStateProcessingException {
							 	
		//Managing resources
		ArrayList<String> ConvertedData = new ArrayList<String>();

		//Statistics about gazetteer
		int averageLength = 0;
		
		//Largest first character of an entry; attribute symbols are placed above it
		int maxChar = 0;
		
		//Read in all possible Attributes, Map(Attribute String,Int)
		HashMap<String, Integer> AttributeMapping = new HashMap<String, Integer>();
		
		String[] Attributes;

		try {
			Attributes = Files.FileToStringArray(AttributeFile,InputCs);
		} catch (Exception e) {
			throw new FiniteStateProcessingException("Could not read from file: "+AttributeFile);
		}


		boolean[] StringValuedAttribute = new boolean[Attributes.length];
	
		//Managing the AttributeMapping, String->int and for each attribute
		//one counter
		for (int i=0;i<Attributes.length;i++) { 
			if (Attributes[i].charAt(0)=='$') {
				AttributeMapping.put(Attributes[i].substring(1), new Integer(i));
				StringValuedAttribute[i] = true;
		}			
			else {
				AttributeMapping.put(Attributes[i], new Integer(i));
				StringValuedAttribute[i] = false;
		}			
		}
		
		int NumberAttributes = AttributeMapping.size();
		int[] valueCounters = new int[NumberAttributes];
		HashMap[] AttributeValueMapping = new HashMap[NumberAttributes];
		
		for (int i=0;i<NumberAttributes;i++) {
			AttributeValueMapping[i] = new HashMap<String,Integer>();
			//Initializing the counters for a attribute
			if (!StringValuedAttribute[i]) valueCounters[i] = 0;
			else valueCounters[i] = -1;
		}
		
		//Determing a starting point for determining the correct
		//application of the coding according to the importance
		int firstNotStringValued = -1;
		
		for (int i=0;i<NumberAttributes;i++) {
			if (!StringValuedAttribute[i]) {
				firstNotStringValued = i;
				break;
			}
		}
		//Importance of an attribute = #of different values
	
		//First pass over entries, to determine the importance of a 
		//certain attribute.

		int count = 0;
	
		try {
			BufferedReader in =
				new BufferedReader(new InputStreamReader(new FileInputStream(ListFile),InputCs));
				
			// Check for Byte Order Mark, skip it if
			in.mark(1);
			int FirstSymbol = in.read();
			if (FirstSymbol != 0xFEFF) {
				in.reset();
			}

			count = 0;
			String Line;
			
		    while ((Line = in.readLine()) !=null) {
				Line = Line.trim();

				if ((Line.length()>0) && (Line.charAt(0)!='#')) {

					//Statistics about gazetteer entries
					averageLength += Line.length();
					StringTokenizer ST = new StringTokenizer(Line,":"+InputSeparator+"\n"+"\r");
					String NextEntry = null;
					if ((Line.indexOf(InputSeparator)!=-1)&&(ST.hasMoreTokens())) NextEntry = ST.nextToken().trim();
					else {
						in.close();
						exceptionMessage("Syntax error at line: " + count);
					}
										
					// Tracks the largest entry-initial character. The attribute marker chars are
					// offset past it.
					if (NextEntry.charAt(0)>maxChar) 
						maxChar = NextEntry.charAt(0);
					
					while (ST.hasMoreTokens()) {						
						String NextAttr = null;
						String NextValue = null;			

						try {
							//Parsing the string
							NextAttr = ST.nextToken().trim();		
							if (NextAttr.length() == 0) {
								in.close();
								exceptionMessage("Syntax error at line: " + count + " -> Missing attribute name");
							}
							NextValue = ST.nextToken().trim();
							if (NextValue.length() == 0) {
								in.close();
								exceptionMessage("Syntax error at line: " + count + " Missing attribute value");
							}
							
						} catch (NoSuchElementException e) {
							in.close();
							exceptionMessage("Syntax error at line: " + count);
						}
						Integer Code = AttributeMapping.get(NextAttr);
						if (Code==null) {
							in.close();
							exceptionMessage("Syntax error at line: " + count + " Attribute name "+NextAttr+" unknown.");
						}
						//Converting to correct reference
						int CCode = ((Integer)Code).intValue();
						
						if (!StringValuedAttribute[CCode]) {
							Integer ValueCode = (Integer)AttributeValueMapping[CCode].get(NextValue);
							if (ValueCode == null) {
								int NextValueInt = valueCounters[CCode]++;
								AttributeValueMapping[CCode].put(NextValue,new Integer(NextValueInt));
							}							
						}						
					}
					count++;
				}				
			}			
			
			in.close();			

		} catch (FileNotFoundException e) {
			exceptionMessage("File Not Found:" + ListFile);
	    } catch (IOException e) {
	    	exceptionMessage("IO Exception while processing file: " + ListFile);
		}
		
		//Generating refinement ordering for the enumeration of attributes
		int howManyAttributes = 0;
		for (int i=0;i<NumberAttributes;i++)
			if (!StringValuedAttribute[i]) howManyAttributes++;
		
		int[] OrderOfCodingAttributes = new int[howManyAttributes];
		
		if (firstNotStringValued!=-1) {
			
			//Copying the counters to an array for modification and in order
			//not to disturb the algorithm for determining the mapping
			//between attribute names and symbols
			int[] valueCountersCopy = new int[valueCounters.length];
			
			for (int i=0;i<valueCountersCopy.length;i++) {
				valueCountersCopy[i] = valueCounters[i];
			}
			
			//Order of the coding attributes ==>Sorting of the array
			for (int i=0;i<howManyAttributes;i++) {
				//Setting firstNotStringvalued as starting point for
				//determining of attribute 
				int max = firstNotStringValued;
				for (int j=0;j<valueCountersCopy.length;j++) {
					if (valueCountersCopy[j]>valueCountersCopy[max]) {
						max = j;
					}
				}
				OrderOfCodingAttributes[i] = max;
				//Sorting out the current max
				valueCountersCopy[max] = -1;
			}						
		}
		//Phase 2: Identify platform for each entry
		int[] CurrAttrVal;

		CurrAttrVal = new int[NumberAttributes];
		
		for (int i=0;i<NumberAttributes;i++) {
			//-1 is special value, symbolizes nonexisting tuple
			CurrAttrVal[i] = -1;
		}
							
		try {

			BufferedReader in =
				new BufferedReader(new InputStreamReader(new FileInputStream(ListFile),InputCs));
			
			count = 0;

			// Check for Byte Order Mark, skip it if
			in.mark(1);
			int FirstSymbol = in.read();
			if (FirstSymbol != 0xFEFF) {
				in.reset();
			}

			//Controlling the index assignment
			String LastEntry = new String();
			int currentIndex=0;			
			String Line;
			
		    while ((Line = in.readLine()) !=null) {
				Line = Line.trim();
								
				if ((Line.length()>0) && (Line.charAt(0)!='#')) {

					StringTokenizer ST = new StringTokenizer(Line,":"+InputSeparator+"\n"+"\r");
					String NextEntry = null;
					
					if ((Line.indexOf(InputSeparator)!=-1)&&(ST.hasMoreTokens())) NextEntry = ST.nextToken().trim();
					else {
						in.close();
						exceptionMessage("Syntax error at line: "+count);
					}
										
					if (LastEntry.compareTo(NextEntry)==0) {
						currentIndex++;
					} else {
						LastEntry = new String(NextEntry);
						currentIndex=0;
					}
						
					// One line per entry occurrence. The entry index is not written in this
					// format.
					ConvertedData.add(NextEntry+"*");
					
					while (ST.hasMoreTokens()) {						
						String NextAttr = null;
						String NextValue = null;

						try {
							//Parsing the string
							NextAttr = ST.nextToken().trim();
							if (NextAttr.length() == 0) {
								in.close();
								exceptionMessage("Syntax error at line: " + count + " -> Missing attribute name");
							}
							NextValue = ST.nextToken().trim();
							if (NextValue.length() == 0) {
								in.close();
								exceptionMessage("Syntax error at line: " + count + " Missing attribute value");
							}														
						} catch (NoSuchElementException e) {
							in.close();
							exceptionMessage("Syntax error at line: " + count);
						}
						Integer Code = AttributeMapping.get(NextAttr);

						int CCode = ((Integer)Code).intValue();
						
						if (CurrAttrVal[CCode]!=-1) {
							in.close();
							exceptionMessage("Syntax error at line: " + count + " Double occurence of attribute: "+NextAttr);
						}
						if (StringValuedAttribute[CCode]) {
							//Trick ==> just set to 1
							//Formation of pattern

							CurrAttrVal[CCode] = 1;
							String Pattern = StringFunctions.FormingPattern(NextEntry,NextValue);
							if (Pattern==null) {
								// A string-valued attribute gets the marker char (CCode + maxChar
								// + 1).
								ConvertedData.add(""+((char)(CCode+maxChar+1))+NextValue);
							} else {
								ConvertedData.add(""+((char)(CCode+maxChar+1))+Pattern);
							}
						} else {
							Integer ValueCode = (Integer)AttributeValueMapping[CCode].get(NextValue);
						CurrAttrVal[CCode] = ValueCode.intValue();
						}
					}

					count++;					
		
					//New Entry
					StringBuffer Next = new StringBuffer();
					
					boolean any = false;
					for (int i=0;i<howManyAttributes;i++) {					
						if (CurrAttrVal[OrderOfCodingAttributes[i]]!=-1) {
							Next.append((char)OrderOfCodingAttributes[i]);
							Next.append((char)CurrAttrVal[OrderOfCodingAttributes[i]]);
							any = true;
						}
					}
					
					for (int i=0;i<NumberAttributes;i++) {					
						CurrAttrVal[i] = -1;
					}
					
					if (any) {
						// The closed-valued block is prefixed with (NumberAttributes + maxChar +
						// 1), one above every attribute marker.
						ConvertedData.add("" + ((char)(NumberAttributes + maxChar + 1)) + Next.toString());
					}					
				}				
			}			
			in.close();
		} catch (FileNotFoundException e) {
			exceptionMessage("File Not Found:" + ListFile);
	    } catch (IOException e) {
	    	exceptionMessage("IO Exception while processing file: " + ListFile);
		}

		
		System.out.println("Gazetteer Information");
		System.out.println("Number of Entries: " + count);
		System.out.println("Average Line length: " + averageLength/count);
		int strValAttr = 0;
		for (int i=0;i<StringValuedAttribute.length;i++) {
			if (StringValuedAttribute[i]) strValAttr++;			
		}
		System.out.println("#String-valued Attributes: "+strValAttr);
		
		int len = ConvertedData.size();
		String[] STAFF = new String[len];
		for (int i=0;i<len;i++) {
			STAFF[i] = (String)ConvertedData.get(i);
		}

		return STAFF;
	}

	
	/**
	 * Rewrites tab- or '*'-separated lines into "name | COUNTY:x | PCODE:y". Only the first three
	 * fields are used.
	 */
	private static void prepareUKpostal(String ListFile, String outputFile)
		throws FiniteStateProcessingException {
		
		try {
			BufferedReader in =
				new BufferedReader(new InputStreamReader(new FileInputStream(ListFile),"ISO-8859-1"));
				
			BufferedWriter out =
				new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile),"ISO-8859-1"));				
				
				
			// Check for Byte Order Mark, skip it if
			in.mark(1);
			int FirstSymbol = in.read();
			if (FirstSymbol != 0xFEFF) {
				in.reset();
			}

			String Line;
			
		    while ((Line = in.readLine()) !=null) {
				Line = Line.trim();

				if ((Line.length()>0) && (Line.charAt(0)!='#')) {
					// '*' is consumed as a delimiter as well
					StringTokenizer ST = new StringTokenizer(Line,"\n\r\t*");
							
					try {
						String NextAttr = ST.nextToken().trim();
						out.write(NextAttr+ " | ");
						NextAttr = ST.nextToken().trim();
						out.write("COUNTY:" + NextAttr);
						NextAttr = ST.nextToken().trim();						
						out.write(" | PCODE:" + NextAttr+"\n");
					} catch (Exception e) {
						exceptionMessage("Exception while processing file: " + ListFile);
					}
				}				
			}			
			
			in.close();			
			out.close();

		} catch (FileNotFoundException e) {
			exceptionMessage("File Not Found:" + ListFile);
	    } catch (IOException e) {
	    	exceptionMessage("IO Exception while processing file: " + ListFile);
		}
		return;
	}	

	/**
	 * Rewrites tab-separated records into "fullName | TAG:value | ...". Empty fields are left out.
	 */
	private static void prepareGeoNames(String ListFile, String outputFile)
		throws FiniteStateProcessingException{
		
        int count = 0;
		
		try {
			BufferedReader in =
				new BufferedReader(new InputStreamReader(new FileInputStream(ListFile),"UTF-8"));
				
			BufferedWriter out =
				new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile),"UTF-8"));				
				
				
			// Check for Byte Order Mark, skip it if
			in.mark(1);
			int FirstSymbol = in.read();
			if (FirstSymbol != 0xFEFF) {
				in.reset();
			}

			count = 0;
			String Line;
			
		    while ((Line = in.readLine()) !=null) {
				Line = Line.replaceAll("^ +| +$", "");

				if ((Line.length()>0) && (Line.charAt(0)!='#')) {
										
					StringBuffer FinalEntry = new StringBuffer();
					String keyWord = new String();
					
					// Delimiters are returned as tokens. A tab token means the field was empty,
					// and a non-tab token is the field, which is followed by its tab.
					StringTokenizer ST = new StringTokenizer(Line,"\n\r\t",true);
							
					try {
						
						//---------------------------
						String NextAttr = ST.nextToken().trim();
						FinalEntry.append("RC:" + NextAttr.trim()+ " | ");
						NextAttr = ST.nextToken();
						
						//---------------------------
						NextAttr = ST.nextToken();						
						// When the field is present, the tab after it is consumed so that the next
						// nextToken() starts the next field.
						if (NextAttr.charAt(0)!='\t') NextAttr = ST.nextToken();

						//---------------------------
						NextAttr = ST.nextToken();						
						if (NextAttr.charAt(0)!='\t') NextAttr = ST.nextToken();
								 
						//---------------------------
						NextAttr=ST.nextToken();
						if (NextAttr.charAt(0)!='\t') NextAttr = ST.nextToken();
								
						//---------------------------
						NextAttr=ST.nextToken();
						if (NextAttr.charAt(0)!='\t') NextAttr = ST.nextToken();
							
						//---------------------------
						NextAttr=ST.nextToken();
						if (NextAttr.charAt(0)!='\t') NextAttr = ST.nextToken();
									
						//---------------------------
						NextAttr=ST.nextToken();
						if (NextAttr.charAt(0)!='\t') NextAttr = ST.nextToken();

						//---------------------------
						NextAttr=ST.nextToken();
						if (NextAttr.charAt(0)!='\t') {
								FinalEntry.append("UTM:"+NextAttr.trim()+ " | ");
								NextAttr = ST.nextToken();
						}
						//---------------------------
						NextAttr=ST.nextToken();
						if (NextAttr.charAt(0)!='\t') {
							FinalEntry.append("JOG:"+NextAttr.trim()+ " | ");
							NextAttr = ST.nextToken();
						}

						//---------------------------
						NextAttr=ST.nextToken();
						if (NextAttr.charAt(0)!='\t') {
								FinalEntry.append("FC:"+NextAttr.trim()+ " | ");
								NextAttr = ST.nextToken();
						}
						//---------------------------
						NextAttr=ST.nextToken();
						if (NextAttr.charAt(0)!='\t') {
								FinalEntry.append("DSG:"+NextAttr.trim()+ " | ");
								NextAttr = ST.nextToken();
						}
						//---------------------------
						NextAttr=ST.nextToken();
						if (NextAttr.charAt(0)!='\t') {
								FinalEntry.append("PC:"+NextAttr.trim()+ " | ");
								NextAttr = ST.nextToken();
						}
						//---------------------------
						NextAttr=ST.nextToken();
						if (NextAttr.charAt(0)!='\t') {
								FinalEntry.append("CC1:"+NextAttr.trim()+ " | ");
								NextAttr = ST.nextToken();
						}
						//---------------------------
						NextAttr=ST.nextToken();
						if (NextAttr.charAt(0)!='\t') {
								FinalEntry.append("ADM1:"+NextAttr.trim()+ " | ");
								NextAttr = ST.nextToken();
						}
						//---------------------------
						NextAttr=ST.nextToken();
						if (NextAttr.charAt(0)!='\t') {
								FinalEntry.append("ADM2:"+NextAttr.trim()+ " | ");
								NextAttr = ST.nextToken();
						}
						//---------------------------
						NextAttr=ST.nextToken();
						if (NextAttr.charAt(0)!='\t') NextAttr = ST.nextToken();
					
						//---------------------------
						NextAttr=ST.nextToken();
						if (NextAttr.charAt(0)!='\t') {
								FinalEntry.append("CC2:"+NextAttr.trim()+ " | ");
								NextAttr = ST.nextToken();
						}
						//---------------------------
						NextAttr=ST.nextToken();
						if (NextAttr.charAt(0)!='\t') {
								FinalEntry.append("NT:"+NextAttr.trim()+ " | ");
								NextAttr = ST.nextToken();
						}
						//---------------------------
						NextAttr=ST.nextToken();
						if (NextAttr.charAt(0)!='\t') {
								FinalEntry.append("LC:"+NextAttr.trim()+ " | ");
								NextAttr = ST.nextToken();
						}
						//---------------------------
						NextAttr=ST.nextToken();
						if (NextAttr.charAt(0)!='\t') {
								FinalEntry.append("SHORT_FORM:"+NextAttr.trim()+ " | ");
								NextAttr = ST.nextToken();
						}
						//---------------------------
						NextAttr=ST.nextToken();
						if (NextAttr.charAt(0)!='\t') {
								FinalEntry.append("GENERIC:"+NextAttr.trim()+ " | ");
								NextAttr = ST.nextToken();
						}
						//---------------------------
						NextAttr=ST.nextToken();
						if (NextAttr.charAt(0)!='\t') {
								FinalEntry.append("SORT_NAME:"+NextAttr.trim()+ " | ");
								NextAttr = ST.nextToken();
						}
						//---------------------------
						NextAttr=ST.nextToken();
						// The FULL_NAME field becomes the key at the start of the output line. If
						// that field is empty, the key is the tab token.
						keyWord = NextAttr;
						if (NextAttr.charAt(0)!='\t') {
								FinalEntry.append("FULL_NAME:"+NextAttr.trim()+ " | ");
								NextAttr = ST.nextToken();
						}
						//---------------------------
						NextAttr=ST.nextToken();
						if (NextAttr.charAt(0)!='\t') {
								FinalEntry.append("FULL_NAME_ND:"+NextAttr.trim()+ " | ");
								NextAttr = ST.nextToken();
						}
						//---------------------------
						if (ST.hasMoreTokens()) NextAttr=ST.nextToken();
						if (NextAttr.charAt(0)!='\t') {}
						

					} catch (Exception e) {
						exceptionMessage("Exception while processing file: " + ListFile);
						out.close();
					}
								
					out.write(keyWord+" | "+FinalEntry.toString());
					out.write("\n");
				}

				// Stops after 200000 lines, comment and blank lines included.
				if (++count>200000) break;
			}			
			
			in.close();			
			out.close();

		} catch (FileNotFoundException e) {
			exceptionMessage("File Not Found:" + ListFile);
	    } catch (IOException e) {
	    	exceptionMessage("IO Exception while processing file: " + ListFile);
		}
		return;
	}	
		


	/**
	 * Reads every line trimmed, blank and '#' lines included, into an array.
	 */
	private static String[] prepareSimpleInput(String ListFile, String InputCs)
		throws FiniteStateProcessingException {
		
		ArrayList<String> ConvertedData = new ArrayList<String>(100000);

		try {
			
			BufferedReader in =
				new BufferedReader(new InputStreamReader(new FileInputStream(ListFile),InputCs));
				
			// Check for Byte Order Mark, skip it if
			in.mark(1);
			int FirstSymbol = in.read();
			if (FirstSymbol != 0xFEFF) {
				in.reset();
			}

			String Line;
			
		    while ((Line = in.readLine()) !=null) {
				Line = Line.trim();
				ConvertedData.add(Line);							
			}			
			
			in.close();			

		} catch (FileNotFoundException e) {
			exceptionMessage("File Not Found:" + ListFile);
	    } catch (IOException e) {
	    	exceptionMessage("IO Exception while processing file: " + ListFile);
		}

		int len = ConvertedData.size();
		String[] STAFF = new String[len];
		for (int i=0;i<len;i++) {
			STAFF[i] = (String)ConvertedData.get(i);
		}
		return STAFF;
	}

	/**
	 * Test-Framework for checking correctness and the amount of space required for automata-related operations
	 * @param args Attribute file, entry file, encoding and an optional string of option letters
	 */
	 public static void main(String[] args)
		throws FiniteStateProcessingException {
		
		String AttributeFile = args[0];
		String EntryFile = args[1];
		String Encoding = args[2];

		boolean WithPathCompression = false;
		boolean KowaltowskiEncoding = false;
		boolean DataPreparation = true;
		boolean reversePaths = false;
		boolean Convert = false;
		
		// Option letters in args[3]: t skips preparation, x converts the records file, r reverses
		// paths, k selects the Kowaltowski encoding (only when preparing), p enables path
		// compression.
		if (args.length>3) {
			System.out.println(args[3]);
			if (args[3].indexOf("t")!=-1) DataPreparation = false;
			if (args[3].indexOf("x")!=-1) Convert = true;
			if (args[3].indexOf("r")!=-1) reversePaths = true;
			if (DataPreparation) {			
				if (args[3].indexOf("k")!=-1) KowaltowskiEncoding = true;				
				System.out.println("With Kowaltowski Method: " + KowaltowskiEncoding);
			}
			
			if (args[3].indexOf("p")!=-1) WithPathCompression = true;
			System.out.println("With Path Compression: "+WithPathCompression);
		}

		long timeStart = System.currentTimeMillis();
		String[] ConvertedData;
		
		System.out.println("Convert Data");

		// In convert mode args[0] is the input and args[1] the output file. No automaton is built.
		if (Convert) prepareGeoNames(AttributeFile,EntryFile);
			
		else {			
			if (DataPreparation) {
				if (KowaltowskiEncoding) ConvertedData = 		
					prepareInputAlaKowaltowski(AttributeFile,EntryFile,Encoding,'|');
				else ConvertedData = 		
					prepareInput(AttributeFile,EntryFile,Encoding,'|');
			} else {
				System.out.println("No Special Preparation");
				
				try {
					ConvertedData = Files.FileToStringArray(EntryFile,Encoding);
				} catch (Exception e) {
					throw new FiniteStateProcessingException("Could not access the file: "+EntryFile);
				}										
			}

			System.out.println("End Convert Data");
		
			// Repetition 10 reserves ten extra symbols, and 3 is the minimum path count. This
			// builder does not compress paths, so the path compression flag has no effect here.
			DynamicLetterMarkedTravFSAInterface AUTOMAT = MinDetAutomatonFromListOfWordsX(ConvertedData,
																  WithPathCompression,
				 												  10,
																  3,
																  reversePaths);

			DictionaryLetterFSAImpl_1 B = new DictionaryLetterFSAImpl_1();
			B.initializeFrom(AUTOMAT);
			
			// Saves the automaton and reads it back into a second instance to check the round trip
			// through the file format.
			B.saveToFile("Automacik");
			
			DictionaryLetterFSAImpl_1 C = new DictionaryLetterFSAImpl_1();
			C.readFromFile("Automacik");

			long timeEnd = System.currentTimeMillis();
			System.out.println("Time: "+ ((timeEnd-timeStart)/1000.0f));		
		}	
	}
}
