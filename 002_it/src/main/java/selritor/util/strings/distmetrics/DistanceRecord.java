/*
 * Pairs a word with its distance value and offers a comparator that orders such pairs by distance;
 * DistanceRecords builds, copies and sorts arrays of them.
 */
package selritor.util.strings.distmetrics;

import java.util.Comparator;

public class DistanceRecord {
    String myWord;
    double myDistance;

    /**
     * An empty record holds no word and the UNDEF_DIST marker, -1.0.
     */
    protected DistanceRecord(){
        myDistance = AbstractDistanceMetric.UNDEF_DIST;
        myWord = null;
    }

    private DistanceRecord(String word, double dist){
        myDistance = dist;
        myWord = word;
    }

    /**
     * Copies both fields into a new record; the String is shared, which is harmless because
     * Strings are immutable.
     */
    private DistanceRecord(DistanceRecord distRecord){
        myWord = distRecord.myWord;
        myDistance = distRecord.myDistance;
    }

    public static DistanceRecord createInstance(String word, double dist){
        return(new DistanceRecord(word, dist));
    }

    public static DistanceRecord createInstance(DistanceRecord distRecord){
        return(new DistanceRecord(distRecord));
    }

    public String getWord(){
        return(myWord);
    }

    public double getDistance(){
        return(myDistance);
    }

    @Override
    public String toString(){
        StringBuffer buffer = new StringBuffer();
        buffer.append(myWord);
        buffer.append(" : ");
        buffer.append(myDistance);
        return(buffer.toString());
    }

    /**
     * Orders records by ascending distance, so 0.2 comes before 0.5; equal distances compare as 0.
     */
    public static Comparator<DistanceRecord> DistanceRecordComparator
                       = new Comparator<DistanceRecord>() {
        public int compare(DistanceRecord arg0, DistanceRecord arg1) {
          double dist1 = arg0.getDistance();
          double dist2 = arg1.getDistance();
          if(dist1 > dist2)
            return(1);
          else
            return((dist1 < dist2) ? -1 : 0);
        }
      };

}
