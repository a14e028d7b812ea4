package it.jrc.nerone.evaluation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Evaluation
{
	private BufferedWriter _out;
	private BufferedWriter _outTable;
	private ArrayList <String> _tagsList;
	private String _outpath;

	/**
	 * Opens only the report writer; _outTable stays unset, so a caller using this constructor gets
	 * no table output.
	 */
	public Evaluation(String outpath, String testuid, ArrayList <String>tagsList) throws IOException
	{
		File outfile = new File(outpath, testuid+"_evaluationreport.txt");
		_out = new BufferedWriter(new OutputStreamWriter(
			new FileOutputStream(outfile), "UTF-8"));
		_tagsList=tagsList;
	}
	
	//constructor used when the output files are created later, see createFileOutput
	public Evaluation(String outpath, ArrayList <String>tagsList) throws IOException
	{
		_outpath = outpath;
		_tagsList=tagsList;
	}
	
	//creates the output files once the reference file name is known
	public void createFileOutput (String refFileName, String testuid) throws IOException {
		//the files of the item before are written out before new ones are opened
		if (_out != null) term();
		//evaluation report: 1 per reference file/ system output file couple
		File outfile = new File(_outpath, testuid+"_"+refFileName+"_evaluationreport.txt");
		_out = new BufferedWriter(new OutputStreamWriter(
			new FileOutputStream(outfile), "UTF-8"));
		//data for charts: 1 per reference file/ system output file couple
		File outfileTable = new File(_outpath, testuid+"_"+refFileName+"_numData.txt");
		_outTable = new BufferedWriter(new OutputStreamWriter(
			new FileOutputStream(outfileTable), "UTF-8"));
		//create captions
		File outfileTableCaption = new File(_outpath, "numDataCaption.txt");
		// The caption file is shared by every run in the output directory. Once it exists it is
		// left alone, so it keeps the testuid of the first run that created it.
		if (! outfileTableCaption.exists()) { 
			createTableCaptionFile (outfileTableCaption, testuid);
		}
	}
	/**
	 * Column order here must match the order of the row written to _outTable in evaluate. The
	 * double tab before Precision matches the double tab in that row.
	 */
	private void createTableCaptionFile (File outfileTableCaption, String testuid) throws IOException, FileNotFoundException {
		//Data for charts: captions (only written if the caption file doesn't exist yet)
		BufferedWriter outTableCaption  = new BufferedWriter(new OutputStreamWriter(
			new FileOutputStream(outfileTableCaption), "UTF-8"));
		outTableCaption.write(testuid+"\n");
		outTableCaption.write("language code");
		outTableCaption.write("\tReference entities");
		outTableCaption.write("\tEntities found by the system");
		outTableCaption.write("\tCorrect entities");
		outTableCaption.write("\tWrong entities");
		outTableCaption.write("\tAdded entities");
		outTableCaption.write("\tForgotten entities");
		outTableCaption.write("\t\tPrecision");
		outTableCaption.write("\tRecall");
		outTableCaption.write("\tF-measure");
		outTableCaption.newLine();
		outTableCaption.close();
	}
	
	public void term() throws IOException
	{
		_out.close();
		if (_outTable != null) _outTable.close();
	}
	
	/**
	 * Rules for each reference and system entity, all keyed by [startOffset, entity, endOffset]: a
	 * perfect match needs the same two offsets and the same tag; the entity text is not compared.
	 * A left problem has the same end and tag but a different start. A right problem has the same
	 * start and tag but a different end. Anything else stays forgotten (reference side) or added
	 * (system side). Precision, recall and F-measure count only perfect matches.
	 */
	public void evaluate(String referenceFileName, String systemFileName, String guid) throws IOException{
		
		// the hashMaps used later
		HashMap<ArrayList<String>, String> hmReference = new HashMap<ArrayList<String>, String>();
		HashMap<ArrayList<String>, String> hmSystem = new HashMap<ArrayList<String>, String>();
										
		HashMap<ArrayList<String>, String> hmReferenceWrong = new HashMap<ArrayList<String>, String>();
		HashMap<ArrayList<String>, String> hmSystemWrong = new HashMap<ArrayList<String>, String>();

		HashMap<ArrayList<String>, String> hmForgotten = new HashMap<ArrayList<String>, String>();
		HashMap<ArrayList<String>, String> hmAdded = new HashMap<ArrayList<String>, String>();

		HashMap<ArrayList<String>, String> hmPerfectMatch = new HashMap<ArrayList<String>, String>();

		HashMap<ArrayList<String>, String> hmLeftPb = new HashMap<ArrayList<String>, String>();
		HashMap<ArrayList<String>, String> hmRightPb = new HashMap<ArrayList<String>, String>();

		HashMap<ArrayList<String>, HashMap<ArrayList<String>, String>> hmBigLeftPb = new HashMap<ArrayList<String>, HashMap<ArrayList<String>, String>>();
		HashMap<ArrayList<String>, HashMap<ArrayList<String>, String>> hmBigRightPb = new HashMap<ArrayList<String>, HashMap<ArrayList<String>, String>>();
		HashMap<ArrayList<String>, HashMap<ArrayList<String>, String>> hmSmallLeftPb = new HashMap<ArrayList<String>, HashMap<ArrayList<String>, String>>();
		HashMap<ArrayList<String>, HashMap<ArrayList<String>, String>> hmSmallRightPb = new HashMap<ArrayList<String>, HashMap<ArrayList<String>, String>>();
		

		// key= String, value=int (for counts)
		HashMap<String, Integer> hmCounts = new HashMap<String, Integer>();
		
		long startTime = System.currentTimeMillis();


		// -------------------------------------------------------------------------------------
		// (I)- Fill the 2 first HashMaps, : with Reference data and system extracted data
		// -------------------------------------------------------------------------------------


		// We build the first HashMap : with reference data
		// -------------------------------------------------------------------------------------

		String line1 = null;
		BufferedReader brReference = readFile(referenceFileName);
		
		// Keys are the three-element lists from getDataFromLine. If two lines give the same
		// offsets and text, the later line overwrites the earlier one, so duplicates count once.
		while ((line1 = brReference.readLine()) != null) {
		
			HashMap<ArrayList<String>, String> temp = getDataFromLine(line1, _tagsList);
			Set<Map.Entry<ArrayList<String>, String>> data = temp.entrySet();
			for (java.util.Map.Entry<ArrayList<String>, String> entry:data){
				hmReference.put(entry.getKey(), entry.getValue());
			}

		} // We have the first HashMap : with reference data


		// We build the second HashMap : with system extracted data
		// -------------------------------------------------------------------------------------

		String line2 = null;
		BufferedReader brSystem = readFile(systemFileName);
				
		while ((line2 = brSystem.readLine()) != null) {
					
			HashMap<ArrayList<String>, String> temp = getDataFromLine(line2, _tagsList);
			Set<Map.Entry<ArrayList<String>, String>> data = temp.entrySet();
			for ( java.util.Map.Entry<ArrayList<String>, String> entry:data){
				hmSystem.put(entry.getKey(), entry.getValue());
			}
		} // We have now the second HashMap : with system extracted data


		// -------------------------------------------------------------------------------------
		// (II)- Compute some counts (returned in a third hashMap)
		// -------------------------------------------------------------------------------------

		int nbRef = hmReference.size();
		// RefAll and SysAll are distinct keys, not duplicates. These sizes are the denominators of
		// global recall and precision.
		hmCounts.put("RefAll", nbRef);

		int nbRes = hmSystem.size();
		hmCounts.put("SysAll", nbRes);


		// count per type of reference
		Collection<String> myRefTags = hmReference.values(); 
		// Gives each tag in _tagsList a "Ref-<tag>" key, with 0 for tags that never occur. The
		// per-type loop depends on every key being present.
		HashMap<String, Integer> RefPerType = count("Ref-", myRefTags, _tagsList);
		
		Set<Map.Entry<String, Integer>> entries = RefPerType.entrySet();
		for (java.util.Map.Entry<String, Integer> entry:entries){
			hmCounts.put(entry.getKey(), entry.getValue());

		}

		// count per type of system extracted elements
		Collection<String> mySysTags = hmSystem.values(); 
		HashMap<String, Integer> SysPerType = count("Sys-", mySysTags, _tagsList);
		
		Set<Map.Entry<String, Integer>> entries2 = SysPerType.entrySet();
		for (java.util.Map.Entry<String, Integer> entry:entries2){
			hmCounts.put(entry.getKey(), entry.getValue());

		}


		// -------------------------------------------------------------------------------------
		// (III)- Fill other HashMaps (nb: entities found with an offset error on only one side
		//        are reported as boundary problems, not as forgotten or added)
		// -------------------------------------------------------------------------------------


		// First, we just make a copy of Reference and System HM
		// 		-------------------------------------------

		hmReferenceWrong=copyHM(hmReference);

		hmSystemWrong=copyHM(hmSystem);


		// 	Fill the hmPerfectMatch HM
		// 		-------------------------------------------


		Set<ArrayList<String>> refKeys = hmReference.keySet( );
		Iterator<ArrayList<String>> i = refKeys.iterator( );

		// Compares every reference entry with every system entry, so the cost is reference size
		// times system size.
		while ( i.hasNext( ) ) {

			ArrayList<String> myRef = i.next();

			int refoffset1 = Integer.valueOf(myRef.get(0));
			String refEntity = myRef.get(1);
			int refoffset2 = Integer.valueOf(myRef.get(2));
			String refTag = hmReference.get(myRef);
			Set<ArrayList<String>> sysKeys = hmSystem.keySet( );
			Iterator<ArrayList<String>> j = sysKeys.iterator( );

			while ( j.hasNext( ) )  {

				ArrayList<String> mySys = j.next();

				int sysoffset1 =Integer.valueOf(mySys.get(0));
				String sysEntity =mySys.get(1);
				int sysoffset2 =Integer.valueOf(mySys.get(2));
				String sysTag =  hmSystem.get(mySys);

				// 			if * perfect match *
				if  ((refoffset1 == sysoffset1) && (refoffset2 == sysoffset2) && (refTag.equals(sysTag))){

					//add the element from the system extracted HM in the perfectMatch HM:
					hmPerfectMatch.put(mySys,sysTag);

					//Delete the Reference element and the corresponding system one from the wrong HM:
					hmReferenceWrong.remove(myRef);
					hmSystemWrong.remove(mySys);


				}


			}

		}

		// Compute the count of all perfect matches
		// ----------------------------------------------------
		int nbAllPerfectMatches = hmPerfectMatch.size();

		hmCounts.put("SysPerfectMatches-all", nbAllPerfectMatches);


		// Count the perfect matches per type:
		// ----------------------------------------------------

		Collection<String> mySysPerfectMatches = hmPerfectMatch.values(); 
		HashMap<String, Integer> SysPMPerType = count("SysPerfectMatches-", mySysPerfectMatches, _tagsList);
		Set<Map.Entry<String, Integer>> entries3 = SysPMPerType.entrySet();
		for (java.util.Map.Entry<String, Integer> entry:entries3){
			hmCounts.put(entry.getKey(), entry.getValue());

		}


		// Compute the count of all false elements
		// ----------------------------------------------------		
		int nbAllWrong= hmSystemWrong.size();
		hmCounts.put("SysFalse-all", nbAllWrong);


		// 			Count the false per type:
		// 			----------------------------------
		Collection<String> mySysWrong = hmSystemWrong.values(); 
		HashMap<String, Integer> SysWrongPerType = count("SysFalse-", mySysWrong, _tagsList);
		Set<Map.Entry<String, Integer>> entries4 = SysWrongPerType.entrySet();

		for (java.util.Map.Entry<String, Integer> entry:entries4){
			hmCounts.put(entry.getKey(), entry.getValue());

		}


		// ----------------------------------------------------------------
		// 			Fill the other HashMaps (forgotten, added, boundary problems)
		// 			Remove + put


		// We just make a copy of the 2  Wrong HM
		// ----------------------------------------------------------
		hmForgotten = copyHM(hmReferenceWrong);

		hmAdded = copyHM(hmSystemWrong);


		Set<ArrayList<String>> refWrongKeys = hmReferenceWrong.keySet( );
		Iterator<ArrayList<String>> k = refWrongKeys.iterator( );

		while ( k.hasNext( ) ) {

			ArrayList<String> myRef = k.next();

			int refoffset1 = Integer.valueOf(myRef.get(0));
			int refoffset2 = Integer.valueOf(myRef.get(2));

			String refTag = hmReference.get(myRef);

			// Walks all system entries, perfect matches included. Only the offset and tag tests
			// below decide what pairs up.
			Set<ArrayList<String>> sysWrongKeys = hmSystem.keySet( );
			Iterator<ArrayList<String>> l = sysWrongKeys.iterator( );
			while ( l.hasNext( ) )  {

				ArrayList<String> mySys = l.next();


				int sysoffset1 = Integer.valueOf(mySys.get(0));
				int sysoffset2 = Integer.valueOf(mySys.get(2));
				String sysTag = hmSystem.get(mySys);


				// LEFT (sys isn't in the ref)   -->   We add ref and sys left problem  HM
				// (nb: ref and the corresponding sys should not contain the same offset1)
				// ----------------------------------------------------------
				if (	(refoffset1 != sysoffset1) && (refoffset2 == sysoffset2) && (refTag.equals(sysTag))
					){

					// Stored under the system entry, so the report lists what the system produced.
					hmLeftPb.put( mySys,sysTag);


					//Delete reference elements and the system ones from the forgotten and added HM:
					hmForgotten.remove(myRef);
					hmAdded.remove(mySys);



					//				Little effect  (sys is too short on the left)
					//				System left problem will be key and ref entity will be value
					// ----------------------------------------------------------
					if (	(refoffset1 < sysoffset1) && (refoffset2 == sysoffset2) && (refTag.equals(sysTag))
						){

						HashMap<ArrayList<String>, String> ref = new HashMap<ArrayList<String>, String>();
						ref.put(myRef, refTag);
						hmSmallLeftPb.put(mySys,ref);



					} //end left detailed information
					//				Big effect (sys is too long on the left)
					// ----------------------------------------------------------
					if (	(refoffset1 > sysoffset1) && (refoffset2 == sysoffset2) && (refTag.equals(sysTag))
						){

						//the reference entity will be the HM value
						HashMap<ArrayList<String>, String> ref = new HashMap<ArrayList<String>, String>();
						ref.put(myRef, refTag);
						hmBigLeftPb.put(mySys,ref);

					} //end left detailed information
				} // end left issue




				// RIGHT (sys isn't in the ref)  -->  We add ref and sys Right problem  HM
				// (nb: ref and the corresponding sys should not contain the same offset2)
				// ----------------------------------------------------------
				//Right problem
				else if	(	 (refoffset1 == sysoffset1) && (refoffset2 != sysoffset2) && (refTag.equals(sysTag))
					){

					hmRightPb.put(mySys, sysTag);
					//Delete reference elements and the system ones from the forgotten and added HM:
					hmForgotten.remove(myRef);
					hmAdded.remove(mySys);

				//				Little effect (sys is too short on the Right)
				// ----------------------------------------------------------
	                                  if	(	(refoffset1 == sysoffset1) && (refoffset2 > sysoffset2) && (refTag.equals(sysTag))
						){
						HashMap<ArrayList<String>, String> ref = new HashMap<ArrayList<String>, String>();
						ref.put(myRef, refTag);
						hmSmallRightPb.put(mySys,ref);
					}
				//				Big effect (sys is too long on the Right)
				// ----------------------------------------------------------
					if	(	(refoffset1 == sysoffset1) && (refoffset2 < sysoffset2) && (refTag.equals(sysTag))
						){
				
					//the reference entity will be the HM value
						HashMap<ArrayList<String>, String> ref = new HashMap<ArrayList<String>, String>();
						ref.put(myRef, refTag);
						hmBigRightPb.put(mySys,ref);
					}


				} //end right issue



			} // end inner while (for each system extracted elements.


		}  // end outer while (for each reference elements.


		// Delete wrong elements which are both in forgotten and added:
		// ----------------------------------------------------------

		Set<Map.Entry<ArrayList<String>, String>> forgottenEntities = hmForgotten.entrySet();
		Set<Map.Entry<ArrayList<String>, String>> addedEntities = hmAdded.entrySet();


		for (java.util.Map.Entry<ArrayList<String>, String> entry:forgottenEntities){

			for (java.util.Map.Entry<ArrayList<String>, String> entry2:addedEntities){

				if (entry.getKey() == entry2.getKey()) {

					hmAdded.remove(entry2.getKey());
				}
			} // end for
		} //end for



		// Compute the count of all Added elements
		// ----------------------------------------------------------

		int nbAdded = hmAdded.size();
		hmCounts.put("SysAdded-all", nbAdded);


		// Count the added element per type:
		// ----------------------------------------------------------
		Collection<String> myAdded = hmAdded.values(); 
		HashMap<String, Integer> added = count("SysAdded-", myAdded, _tagsList);
		Set<Map.Entry<String, Integer>> entries5 = added.entrySet();

		for (java.util.Map.Entry<String, Integer> entry:entries5){
			hmCounts.put(entry.getKey(), entry.getValue());
		}


		// Compute the count of all forgotten elements
		// ----------------------------------------------------------

		int nbForgotten = hmForgotten.size();
		hmCounts.put("SysForgotten-all", nbForgotten);


		// Count the forgotten element per type:
		// ----------------------------------------------------------
		Collection<String> myFogotten = hmForgotten.values(); 
		HashMap<String, Integer> forgotten = count("SysForgotten-", myFogotten, _tagsList);
		Set<Map.Entry<String, Integer>> entries6 = forgotten.entrySet();

		for (java.util.Map.Entry<String, Integer> entry:entries6){
			hmCounts.put(entry.getKey(), entry.getValue());
		}


	
		// Console dump for debugging. HashMap order, so keys come out in no fixed order.
		System.out.println("\n***** Comptes: ");
		Set<Map.Entry<String, Integer>> sethmCounts = hmCounts.entrySet();
		for (java.util.Map.Entry<String, Integer> entry:sethmCounts){
			System.out.println(entry.getKey()+" = "+entry.getValue());
		}



		// -------------------------------------------------------------------------------------
		// Compute the Precision, Recall, and F-measure, for global results
		// -------------------------------------------------------------------------------------

		// Precision = number of correct elements found by the ExNEx system / total number of elements found
		// Recall = number of correct elements found  by the ExNEx system / total number of correct elements
		//  General formula:

		float totalCorrect = (float) nbAllPerfectMatches;
		float totalFound =   (float) nbRes;
		float totalToFind =  (float) nbRef;


		float globalPrecision = 0;
		float globalRecall = 0 ;

		// With no system entities precision stays 0 and is not NaN. The same holds for recall with
		// no reference entities.
		if (totalFound != 0) {
			globalPrecision = totalCorrect / totalFound;  
		} else {
			System.out.println("Precision : not possible to divide by 0.");
		}

		if (totalToFind != 0) {
			globalRecall = totalCorrect / totalToFind;  
		} else
			System.out.println("Recall : not possible to divide by 0.");


		float temp = 0;
		// F-measure is 2PR/(P+R), split into temp and a doubling. Example: P = 0.5 and R = 0.25
		// give temp 0.125/0.75 = 0.1667, so F = 0.333. If P + R is 0, F stays 0.
		if (globalPrecision + globalRecall != 0) {
			temp = ((globalPrecision * globalRecall) /(globalPrecision + globalRecall));
		}

		float Fmeasure = (float) 2 * temp;

		
		//---- Output write ---------------------------------------------------------
		//---------------------------------------------------------------------------
		Date date = new Date();
		_out.write(date.toString());
		_out.newLine();
		_out.newLine();
		_out.write("guid : "+ guid);
		_out.newLine();
		_out.newLine();
		_out.write ("************** (I) RESULTS  ***************");
		_out.newLine();
		_out.newLine();
		_out.newLine();
		_out.write("Files :");
		_out.newLine();
		_out.write (referenceFileName);
		_out.newLine();
		_out.write(systemFileName);
		_out.newLine();
		_out.newLine();
		_out.write("(1) TOTAL RESULTS:");
		_out.newLine();
		_out.newLine();
		_out.write("Number of reference entities : "+ nbRef);
		_out.newLine();
		_out.write("Number of entities found by the system : "+ nbRes);
		_out.newLine();
		_out.write("Number of correct entities : "+ nbAllPerfectMatches);
		_out.newLine();
		_out.write("Number of wrong entities : "+ nbAllWrong);
		_out.newLine();
		_out.write("Number of added entities : "+ nbAdded);
		_out.newLine();
		_out.write("Number of forgotten entities : "+ nbForgotten);
		_out.newLine();
		_out.newLine();
		_out.write("The global precision is  : "+ globalPrecision);
		_out.newLine();
		_out.write("The global recall is  : "+ globalRecall);
		_out.newLine();
		_out.write("The F-measure is  : "+ Fmeasure);
		_out.newLine();
		

		//Data to be written in a table: total
		if (_outTable != null) {
		_outTable.write(guid);
		_outTable.write("\t"+ nbRef);
		_outTable.write("\t"+ nbRes);
		_outTable.write("\t"+ nbAllPerfectMatches);
		_outTable.write("\t"+ nbAllWrong);
		_outTable.write("\t"+ nbAdded);
		_outTable.write("\t"+ nbForgotten);
		_outTable.write("\t\t"+ globalPrecision);
		_outTable.write("\t"+ globalRecall);
		_outTable.write("\t"+ Fmeasure);
		_outTable.newLine();
		}

		_out.newLine();
		_out.newLine();
		_out.write("(1) RESULTS BY ENTITY TYPES: ");
		_out.newLine();
		_out.newLine();
		
		int g = 1;
		
			// Sections are numbered in _tagsList order, starting at 1.1. The per-type scores use
			// the same guarded formulas as the global ones.
			for (String tag: _tagsList){


				float totalToFindParticularType = (float)0;
				float totalFoundParticularType = (float)0;
				float totalCorrectParticularType = (float)0;

				float PrecisionParticularType = (float) 0;
				float RecallParticularType = (float) 0;
				float temp2 = 0;

				float FmeasureParticularType	= (float) 0;

				int nbCorrectForType = 0;
				int nbRefForType = 0;
				int nbFoundForType = 0;
				int nbWrongForType = 0;
				int nbAddedForType = 0;
				int nbForgottenForType = 0;


				// ----------------------------------------------------------------
				// 		(IV)- Results by Type (Person, loc, org, etc.)

				_out.newLine();
				_out.write("(1."+g+") Results for the type " +tag+" :");
				_out.newLine();
				_out.newLine();


				Set<Map.Entry<String, Integer>> sethmCounts2 = hmCounts.entrySet();

				// Searches hmCounts for the keys of this tag. A tag missing from every count keeps
				// its 0 default.
				for (java.util.Map.Entry<String, Integer> entry:sethmCounts2){
					String countType = entry.getKey();
					Integer count = entry.getValue();

					// assignation des differents comptes pour la suite
					if (countType.equals("Ref-".concat(tag))){
						nbRefForType = count ;

						totalToFindParticularType =  (float) count;
					}

					if (countType.equals("Sys-".concat(tag))){
						nbFoundForType = count ;

						totalFoundParticularType =  (float) count;
					}


					if (countType.equals("SysPerfectMatches-".concat(tag)))	{
						nbCorrectForType = count ;

						totalCorrectParticularType =  (float) count;
					}


					if (countType.equals("SysFalse-".concat(tag))){
						nbWrongForType = count ;
					}

					if (countType.equals("SysAdded-".concat(tag))){
						nbAddedForType = count ;
						_out.write("Number of added entities  :" + nbAddedForType);
						_out.newLine();
					}


					if (countType.equals("SysForgotten-".concat(tag))){
						nbForgottenForType = count ;

					}

				}

				// print   counts results:-----------------------------------------------------
				_out.write("Number of reference entities : "+ nbRefForType);
				_out.newLine();
				_out.write("Number of entities found by the system : "+ nbFoundForType);
				_out.newLine();
				_out.write("Number of correct entities :"+ nbCorrectForType);
				_out.newLine();
				_out.write("Number of wrong entities  :"+ nbWrongForType);
				_out.newLine();
				_out.write("Number of added entities  :" + nbAddedForType);
				_out.newLine();
				_out.write("Number of forgotten entities  :" + nbForgottenForType);
				_out.newLine();



				// calcul des scores:
				//-----------------


				// avoid dividing by 0
				// -----------------------------------------------------------
				if (totalFoundParticularType != 0) {
					PrecisionParticularType = totalCorrectParticularType / totalFoundParticularType;  
				} else
					System.out.println ("Precision for type "+tag+": not possible to divide by 0.");
				
				if (totalToFindParticularType != 0) {
					RecallParticularType = totalCorrectParticularType / totalToFindParticularType;
				} else
					System.out.println("Recall for type "+tag+": not possible to divide by 0.");

				if (PrecisionParticularType + RecallParticularType != 0) {
					temp2 = PrecisionParticularType * RecallParticularType / (PrecisionParticularType + RecallParticularType);
				}
				// -----------------------------------------------------------


				FmeasureParticularType	= (float)2 * temp2;

				// affichage des resultats
				_out.newLine();
				_out.write("The precision for this type is  : "+ PrecisionParticularType);
				_out.newLine();
				_out.write("The recall for this type is  : "+RecallParticularType);
				_out.newLine();
				_out.write("The F-measure for this type is  : "+ FmeasureParticularType);
				_out.newLine();
				g++;

		} // FOR Entity Type loop



		_out.newLine();

		// -------------------------------------------------------------------------------------
		// (IV)- Output HM in a printable / viewable format
		// -------------------------------------------------------------------------------------


		_out.newLine();
		_out.write ("************** (II) MATCHING  ******************");
		_out.newLine();
		_out.newLine();
		_out.newLine();

		_out.write ("---------------------------");	
		_out.newLine();
		_out.write ("*** (1)- CORRECT Entities :");
		_out.newLine();
		_out.write ("---------------------------");	
		_out.newLine();
		_out.newLine();


		Set<Map.Entry<ArrayList<String>, String>> setCorrectEntities = hmPerfectMatch.entrySet();


		for (java.util.Map.Entry<ArrayList<String>, String> entry:setCorrectEntities){
			ArrayList<String> elem = entry.getKey();
			String tag = entry.getValue();

			_out.write(tag +" : " + elem);
			_out.newLine();
		}
		_out.newLine();


		_out.newLine();
		_out.write ("---------------------------------");	
		_out.newLine();
		_out.write ("*** (2)- LEFT boundary problems :");
		_out.newLine();
		_out.write ("---------------------------------");	
		_out.newLine();
		_out.newLine();

		Set<Map.Entry<ArrayList<String>, String>> setLeftWrongEntities = hmLeftPb.entrySet();


		for (java.util.Map.Entry<ArrayList<String>, String> entry:setLeftWrongEntities){
			ArrayList<String> elem = entry.getKey();
			String tag = entry.getValue();

			_out.write(tag +" : " + elem);
			_out.newLine();
		}

		_out.newLine();
		_out.write("---------------------------------");	
		_out.newLine();
		_out.write ("*** (3)- RIGHT boundary problems :");
		_out.newLine();
		_out.write ("---------------------------------");	
		_out.newLine();
		_out.newLine();


		Set<Map.Entry<ArrayList<String>, String>> setLeftRightEntities = hmRightPb.entrySet();


		for (java.util.Map.Entry<ArrayList<String>, String> entry:setLeftRightEntities){
			ArrayList<String> elem = entry.getKey();
			String tag = entry.getValue();

			_out.write(tag +" : " + elem);
			_out.newLine();
		}


		_out.newLine();
		_out.newLine();
		_out.write ("---------------------------------------");	
		_out.newLine();
		_out.write("*** (4)- OVERLAPPING problems, details :");
		_out.newLine();
		_out.write ("---------------------------------------");	
		_out.newLine();
		_out.newLine();

		_out.newLine();
		_out.write ("----------");	
		_out.newLine();
		_out.write("*** (4.1)- The system matches too short on the left :");
		_out.newLine();
		_out.write ("----------");	
		_out.newLine();

		// Each row comes from getDetailedData: index 0 is the tag, 1 to 3 are the system start,
		// text and end, and 4 to 6 are the reference start, text and end.
		ArrayList <ArrayList<String>> detailedResults0 = getDetailedData(hmSmallLeftPb);
		for (ArrayList<String> toDisplay0 : detailedResults0) {

			_out.newLine();
			_out.write(toDisplay0.get(0)+" :  We get :  ["+toDisplay0.get(1)+"] "+toDisplay0.get(2)+"["+toDisplay0.get(3)+"]"+"\t  Instead of :\t [" +toDisplay0.get(4)+"] "+toDisplay0.get(5)+"["+toDisplay0.get(6)+"]");


		}

		_out.newLine();
		_out.newLine();
		_out.write ("----------");	
		_out.newLine();
		_out.write("*** (4.2)- The system matches too long on the left :");
		_out.newLine();
		_out.write ("----------");	
		_out.newLine();

		ArrayList <ArrayList<String>> detailedResults1 = getDetailedData(hmBigLeftPb);
		for (ArrayList<String> toDisplay1 : detailedResults1) {

			_out.newLine();
			_out.write(toDisplay1.get(0)+" : We get :  ["+toDisplay1.get(1)+"] "+toDisplay1.get(2)+"["+toDisplay1.get(3)+"]"+"\t  Instead of :\t [" +toDisplay1.get(4)+"] "+toDisplay1.get(5)+"["+toDisplay1.get(6)+"]");

		}
		_out.newLine();

		//----

		_out.newLine();
		_out.write ("----------");	
		_out.newLine();
		_out.write("*** (4.3)- The system matches too short on the right :");
		_out.newLine();
		_out.write ("----------");	
		_out.newLine();

		ArrayList <ArrayList<String>> detailedResults2 = getDetailedData(hmSmallRightPb);
		for (ArrayList<String> toDisplay2 : detailedResults2) {

			_out.newLine();
			_out.write(toDisplay2.get(0)+" : We get :  ["+toDisplay2.get(1)+"] "+toDisplay2.get(2)+"["+toDisplay2.get(3)+"]"+"\t  Instead of :\t [" +toDisplay2.get(4)+"] "+toDisplay2.get(5)+"["+toDisplay2.get(6)+"]");


		}

		_out.newLine();
		_out.newLine();
		_out.write ("----------");	
		_out.newLine();
		_out.write("*** (4.4)- The system matches too long on the right :");
		_out.newLine();
		_out.write ("----------");	
		_out.newLine();

		ArrayList <ArrayList<String>> detailedResults3 = getDetailedData(hmBigRightPb);
		for (ArrayList<String> toDisplay3 : detailedResults3) {

			_out.newLine();
			_out.write(toDisplay3.get(0)+" : We get :  ["+toDisplay3.get(1)+"] "+toDisplay3.get(2)+"["+toDisplay3.get(3)+"]"+"\t  Instead of :\t [" +toDisplay3.get(4)+"] "+toDisplay3.get(5)+"["+toDisplay3.get(6)+"]");


		}

		_out.newLine();
		_out.newLine();
		_out.write ("-----------------------------");	
		_out.newLine();
		_out.write ("*** (5)- FORGOTTEN Entities :");
		_out.newLine();
		_out.write ("-----------------------------");	
		_out.newLine();
		
		//group by entity text, then display the groups sorted by number of occurrences:
		Set<Map.Entry<ArrayList<String>, String>> setForgottenEntities = hmForgotten.entrySet( );
		displaySortedEntities (setForgottenEntities);

		_out.newLine();
		_out.newLine();
		_out.write ("-------------------------");	
		_out.newLine();
		_out.write ("*** (6)- ADDED Entities :");
		_out.newLine();
		_out.write ("-------------------------");	
		_out.newLine();
		
		//group by entity text, then display the groups sorted by number of occurrences:
		Set<Map.Entry<ArrayList<String>, String>> setAddedEntities = hmAdded.entrySet( );
		displaySortedEntities (setAddedEntities);
	
		long endTime = System.currentTimeMillis();
		long totalTime = endTime - startTime;
		System.out.println("\nEvaluation Execution time (ms) : "+totalTime);

	}
		
	/**
	 * Groups entries by entity text (key index 1) and prints the groups from most to fewest
	 * occurrences. Entries within a group, and groups with equal counts, come out in hash order.
	 */
	private void displaySortedEntities (Set<Map.Entry<ArrayList<String>, String>> setForgottenEntities) throws IOException {

		HashMap<String, Integer> countForgottenEntities = new HashMap<String, Integer>();
		HashMap<String, Set<Map.Entry<ArrayList<String>, String>>> forgottenOccurrences = new HashMap<String, Set<Map.Entry<ArrayList<String>,String>>>();
		for (java.util.Map.Entry<ArrayList<String>, String> entry:setForgottenEntities) {
			String elem =entry.getKey().get(1);
			// Counter and occurrence set grow together, so each count equals the size of its set.
			if (countForgottenEntities.containsKey(elem)) {
				countForgottenEntities.put(elem, countForgottenEntities.get(elem)+1);
				Set<Map.Entry<ArrayList<String>, String>> updatedSet = forgottenOccurrences.get(elem);
				updatedSet.add(entry);
				forgottenOccurrences.put(elem, updatedSet);
			} else { 
				countForgottenEntities.put(elem, 1);
				Set<Map.Entry<ArrayList<String>, String>> updatedSet = new HashSet<Map.Entry<ArrayList<String>, String>>();
				updatedSet.add(entry);
				forgottenOccurrences.put(elem, updatedSet);
			}
		
		}
		// Only the key order of the result is used. Each key is then looked up in
		// forgottenOccurrences, which holds the same keys.
		LinkedHashMap<String, Integer> sortedcountForgottenEntities = sortByComparator(countForgottenEntities);
		for (String key:sortedcountForgottenEntities.keySet()){
				for (java.util.Map.Entry<ArrayList<String>, String> entry: forgottenOccurrences.get(key)) {
					ArrayList<String> elem = entry.getKey();
					String tag = entry.getValue();

					_out.write(tag +" : " + elem);
					_out.newLine();
				}
			} // end for
	}
	
	/**
	 * The file is read as UTF-8 no matter what the platform default encoding is. The caller gets
	 * the reader and must close it.
	 */
	public BufferedReader readFile(String fileName) throws FileNotFoundException, UnsupportedEncodingException {
		File myFile = new File(fileName);
		InputStream fluxFichier = (InputStream) new FileInputStream(myFile);
		InputStreamReader isr = new InputStreamReader(fluxFichier, "UTF-8");
		BufferedReader myBufferedReader = new BufferedReader(isr);

		return myBufferedReader;

	}
	
	/**
	 * A shallow copy: the two maps share the same key lists. Removing from one map leaves the
	 * other as it was.
	 */
	protected HashMap<ArrayList<String>, String> copyHM(HashMap<ArrayList<String>, String> hmToCopy) {

		HashMap<ArrayList<String>, String> hmToReturn = new HashMap<ArrayList<String>, String>();

		Set<Map.Entry<ArrayList<String>, String>> entries = hmToCopy.entrySet();

		for (java.util.Map.Entry<ArrayList<String>, String> entry:entries){
			hmToReturn.put(entry.getKey(), entry.getValue());
		}
		return hmToReturn;
	}

	/**
	 * Returns one key per tag, built as countType + tag. The value is the number of items in
	 * myCollection equal to that tag, 0 if none. Items whose tag is not in tagList are not
	 * counted.
	 */
	protected HashMap<String, Integer> count(String countType, Collection<String> myCollection, ArrayList<String> tagList) {

		HashMap<String, Integer> hmCountPerEntity = new HashMap<String, Integer>();

		for (int i = 0; i <tagList.size(); i++){
			String myTagList = tagList.get(i);
			String finalKey = countType.concat(myTagList);

			Iterator<String> iter = myCollection.iterator();
			int j = 0;
			// Both branches add one to j. The final put after the loop sets the total, including
			// 0.
			while(iter.hasNext() )
			{
				String currentTag = iter.next();

				if (currentTag.equals(myTagList))
				{
					if (!hmCountPerEntity.containsKey(finalKey))
					{
						j++;
						hmCountPerEntity.put(finalKey, j);
					}
					else if (hmCountPerEntity.containsKey(finalKey))
					{
						j++;
					}


				} // end if
			} // end while
			// Runs even when nothing matched, so every tag in the list has a key.
			hmCountPerEntity.put(finalKey, j);
		} // end for

		return hmCountPerEntity;

	}

	/**
	 * Parses one line into at most one entry: key [startOffset, entity, endOffset] and the tag as
	 * value. The map is empty when no tag in tagList matches.
	 */
	protected HashMap<ArrayList<String>, String> getDataFromLine(String line, ArrayList<String> tagList) 
	{

		HashMap<ArrayList<String>, String> lineData = new HashMap<ArrayList<String>, String>();

		ArrayList<String> elements = new ArrayList<String>();


		String mytag = new String();
		String startOffset = new String();
		String entity = new String();
		String endOffset = new String();

		// The tag must be uppercase ASCII letters, the offsets must be decimal digits, and the
		// entity text must be non-empty without '|'. Example: "<PER>[5]Anna[9]" gives tag PER,
		// offsets 5 and 9, text Anna.
		Pattern pat = Pattern.compile("<([A-Z]+)>\\[(\\d+)\\]([^\\|]+)\\[(\\d+)\\]");
		
		Matcher mat = pat.matcher(line);

		// only the last match of the line is kept
		while (mat.find()) {

			mytag = mat.group(1);
			startOffset = mat.group(2);
			entity = mat.group(3);
			endOffset = mat.group(4);

		}	
		// Only a tag listed in tagList is kept, so unknown tags are dropped here and never reach
		// the counts. The offsets are parsed as int later, so they must fit in an int.
		for (String tag: tagList) {
			if (mytag.equals(tag))
			{
				elements.add(0, startOffset);
				elements.add(1, entity);
				elements.add(2, endOffset);

				lineData.put(elements, tag);
			}

		}
		return lineData;

	}

	/**
	 * Each entry must hold exactly one reference element, as evaluate builds them. With more than
	 * one, the inserts at indexes 3 to 5 would interleave and the row would no longer have seven
	 * fields.
	 */
	protected ArrayList <ArrayList<String>> getDetailedData(HashMap<ArrayList<String>, HashMap<ArrayList<String>, String>> hmPb) {
		//param can be SmallLeftPb or BigLeftPb or SmallRightPb or BigRightPb

		ArrayList <ArrayList<String>> alldata = new ArrayList <ArrayList<String>>();


		Set<Map.Entry<ArrayList<String>, HashMap<ArrayList<String>, String>>> setmyHM = hmPb.entrySet();


		for (java.util.Map.Entry<ArrayList<String>, HashMap<ArrayList<String>, String>> entry:setmyHM){

			ArrayList <String> data = new ArrayList<String>(7);

			// system extracted data
			ArrayList<String> sysElements = entry.getKey();

			data.add(0, sysElements.get(0)); //Exemple for left small => System put:
			data.add(1,sysElements.get(1)); //<LocationTAG> [17537] Mainz [17542] instead of offset = 17537
			data.add(2, sysElements.get(2));



			//reference data
			HashMap<ArrayList<String>, String> hmRefElements = entry.getValue();

			Set<Map.Entry<ArrayList<String>, String>> setRefElements = hmRefElements.entrySet();

			for (java.util.Map.Entry<ArrayList<String>, String> entry2:setRefElements){

				ArrayList<String> alRefElements = entry2.getKey();

				data.add(3, alRefElements.get(0)); //Exemple for left small => System put:
				data.add(4, alRefElements.get(1)); //<OrganizationTAG> [17665] FSC [17669] 
				data.add(5, alRefElements.get(2)); 



				String tag = entry2.getValue();

				// the tag goes first, shifting the offsets and entities by one
				data.add(0, tag);


			}

			alldata.add(data);
		} // end for

		return alldata;



	}


	/**
	 * Orders the entries by value, highest first, and keeps that order in a LinkedHashMap. Entries
	 * with equal values keep their relative order from HashMap iteration, since the sort is
	 * stable.
	 */
	private static LinkedHashMap sortByComparator(HashMap unsortMap) {

		// Convert Map to List
		List list = new LinkedList(unsortMap.entrySet());

		// Sort list with comparator, to compare the Map values (descending)
		Collections.sort(list, new Comparator() {
			@SuppressWarnings({ "rawtypes", "unchecked" })
			public int compare(Object o1, Object o2) {
				// Comparing o2 with o1 reverses the natural order to give descending counts. The
				// values must be mutually Comparable, such as the Integer counts used here.
				return ((Comparable) ((Map.Entry) (o2)).getValue())
						.compareTo(((Map.Entry) (o1)).getValue());
			}
		});

		// Convert sorted map back to a Map
		LinkedHashMap sortedMap = new LinkedHashMap();
		for (Iterator it1 = list.iterator(); it1.hasNext();) {
			Map.Entry entry = (Map.Entry) it1.next();
			sortedMap.put(entry.getKey(), entry.getValue());
		}
		return sortedMap;
	}	


}
