/*
 * Holds an array of DistanceRecord entries and prints them one per line. The static
 * sortDistanceRecords turns a word-to-distance map into such an array, sorted by ascending
 * distance.
 */
package selritor.util.strings.distmetrics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DistanceRecords {
    DistanceRecord[] myDistanceRecords;

    protected DistanceRecords(){
        myDistanceRecords = null;
    }

    /**
     * Copies every record into a fresh DistanceRecord, so later changes to the passed array or its
     * elements do not reach this instance.
     */
    private DistanceRecords(DistanceRecord[] distRecords){
        int numEntries = distRecords.length;
        myDistanceRecords = new DistanceRecord[numEntries];
        for(int i = 0; i < numEntries; i++)
            myDistanceRecords[i] = DistanceRecord.createInstance(distRecords[i]);
    }

    /**
     * Makes a new array but shares the record objects with the source, unlike the array
     * constructor.
     */
    private DistanceRecords(DistanceRecords distRecords){
        int numEntries = distRecords.getNumberOfEntries();
        myDistanceRecords = new DistanceRecord[numEntries];
        for(int i = 0; i < numEntries; i++)
            myDistanceRecords[i] = distRecords.myDistanceRecords[i];
    }

    public static DistanceRecords createInstance(DistanceRecord[] distRecords){
        return(new DistanceRecords(distRecords));
    }

    public static DistanceRecords createInstance(DistanceRecords distRecords){
        return(new DistanceRecords(distRecords));
    }

    public int getNumberOfEntries(){
        return(myDistanceRecords.length);
    }

    /**
     * Returns null for an index past the end; a negative index still throws
     * ArrayIndexOutOfBoundsException.
     */
    public DistanceRecord getDistanceRecord(int i){
        return((i < myDistanceRecords.length) ? myDistanceRecords[i] : null);
    }

    @Override
    public String toString(){
        String endOfLine = System.getProperty("line.separator");
        StringBuffer buffer = new StringBuffer();
        int numEntries = getNumberOfEntries();
        for(int i = 0; i < numEntries; i++){
            buffer.append(myDistanceRecords[i]);
            buffer.append(endOfLine);
        }
        return(buffer.toString());
    }

    public static DistanceRecords sortDistanceRecords(HashMap<String, Double> distances){
        int numberDistances = distances.size();
        DistanceRecord[] myDistances = new DistanceRecord[numberDistances];
        int count = 0;
        for(Map.Entry<String, Double> entry : distances.entrySet())
            myDistances[count++] = DistanceRecord.createInstance(entry.getKey(), entry.getValue());
        // Arrays.sort on objects is stable, so words with equal distance keep the HashMap's
        // iteration order, which is unspecified.
        Arrays.sort(myDistances, DistanceRecord.DistanceRecordComparator);
        // Goes through the copying constructor, so the returned records are fresh copies of the
        // sorted ones.
        return(DistanceRecords.createInstance(myDistances));
    }
}
