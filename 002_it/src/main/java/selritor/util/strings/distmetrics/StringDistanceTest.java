/*
 * A demonstration entry point. It fetches a metric by name, configures it from a "MINLEN:3" string
 * and prints its configuration. It then prints the distances from one name to a variant missing
 * one letter and to one with longer word forms.
 */
package selritor.util.strings.distmetrics;

public class StringDistanceTest {

    public static void main(String[] args) {
        AbstractDistanceMetric metric = AbstractDistanceMetric.getInstance("WeightedLongestCommonSubstrings");

        String configuration = "MINLEN:3";
        metric.setProperties(configuration);
        System.out.println("Current metric and settings: "
                + metric.getConfiguration());

        String s1 = "Marek Nowacki";
        String s2 = "Marek Owacki";
        String s3 = "Markiem Nowackim";

        System.out.println("Dist between :" + s1 + " and " + s2 + " = "
                + metric.getDistance(s1, s2));
        System.out.println("Dist between :" + s1 + " and " + s3 + " = "
                + metric.getDistance(s1, s3));

    }

}
