/*
 * Reads a UTF-8 file line by line and drops each line whose first token is in a fixed set of given
 * names. Of the remaining lines, those whose second character is uppercase go to standard output
 * and all others are written to a second UTF-8 file. The name set is a static field filled by the
 * constructor, so main must create an instance before any lookup.
 */
package selritor.util.strings.distmetrics;

import java.io.IOException;
import java.util.HashSet;
import java.util.StringTokenizer;

import selritor.util.arraylist.StringArrayList;
import selritor.util.functions.Files;

public class Filter {

    /**
     * This field is static, yet each constructor call replaces and refills it; lookups in main
     * work only after at least one construction.
     */
    private static HashSet<String> list;

    public Filter(){
	list = new HashSet<String>();
	list.add("Piotr");
	list.add("Marek");
	list.add("Jan");
	list.add("Krzysztof");
	list.add("Maciej");
	list.add("Adam");
	list.add("Wojciech");
	list.add("Grzegorz");
	list.add("Andrzej");
	list.add("Waldemar");
	list.add("Leszek");
	list.add("Ryszard");
	list.add("Jerzy");
	list.add("Zbigniew");
	list.add("Antoni");
	list.add("Roman");
	list.add("Witold");
	list.add("Ludwik");
	list.add("Kazimierz");
	list.add("Agnieszka");
	list.add("Teresa");
	list.add("Tadeusz");
	list.add("Irena");
	list.add("Robert");
	list.add("Beata");
	list.add("Anna");
	list.add("Peter");
	list.add("Michael");
	list.add("Alfred");
	list.add("Monika");
	list.add("Bohdan");
	list.add("John");
	list.add("Alan");
	list.add("Edward");
	list.add("Maria");
	list.add("Bogdan");
	list.add("Marian");
	list.add("Magda");
	list.add("Magdalena");
	list.add("Romuald");
	list.add("Richard");
	list.add("Stefan");
	list.add("Michel");
	list.add("Roger");
	list.add("Ewa");
	list.add("Krystyna");
	list.add("Daniel");
	list.add("Helena");
	list.add("Tomasz");
	list.add("Hans");
	list.add("Franz");
	list.add("Norman");
	list.add("George");
	list.add("Philip");
    list.add("Hanna");
    list.add("Lucjan");
    list.add("Luis");
    list.add("Barbara");
    list.add("Bartosz");
    list.add("Marta");
    list.add("Karol");
    list.add("Konrad");
    list.add("Tony");
    list.add("Joanna");
    list.add("Ivan");
    list.add("Aleksander");
    list.add("Jakub");
    list.add("Mark");
    list.add("Wolfgang");
    list.add("William");
    list.add("David");
    }

    public static void main(String args[]) throws IOException{
	new Filter(); // fills the static name list
	String Input[] = Files.FileToStringArray(args[0], "UTF-8");
	StringArrayList outputList = new StringArrayList();
	int len = Input.length;
	for(int i = 0; i < len; i++){
	    String next = Input[i];
	    StringTokenizer sT = new StringTokenizer(next, " \t", false);
	    String word = sT.nextToken();
	    // The else pairs with the inner if, so only lines whose first token is not in the set
	    // reach either branch. Lookup is case-sensitive, so an all-lowercase form of a listed name
	    // is not found.
	    if(list.contains(word) == false)
		if(Character.isUpperCase(next.charAt(1)))
        	    System.out.println(next);
		else
		    outputList.add(next);
	}
	// args[0] is the input path and args[1] the output path.
	Files.StringArrayListToFile(args[1], outputList, "UTF-8");
    }
}
