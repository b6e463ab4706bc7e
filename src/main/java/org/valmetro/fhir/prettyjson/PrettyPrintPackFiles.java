/*
 * Strips a fixed set of descriptive and identifying fields from every .json file in a hard-coded
 * list of pack directories and writes each file back over itself, pretty-printed. main reads a
 * file, passes the parsed tree to trimJson with a dotted path seeded from the file name, and
 * serialises the result. trimJson walks the tree depth-first, building that path as it goes. At
 * each object it asks strip to remove any direct child whose full path is in its filter list.
 */
package org.valmetro.fhir.prettyjson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class PrettyPrintPackFiles {

	/**
	 * Strips selected elements from the JSON files of each pack directory and
	 * rewrites them pretty-printed.
	 * @param args
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		
		// Pretty printing is what changes the output layout; the Gson settings otherwise decide
		// how the trimmed tree is written back.
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		JsonParser jp = new JsonParser();
		
		String[] packFileDirPaths = {
				"C:\\Users\\devuser\\Documents\\SVN\\ClientProject\\old\\validator-common.pack",
				"C:\\Users\\devuser\\Documents\\SVN\\ClientProject\\old\\validator-erx.pack",
				
				"C:\\Users\\devuser\\Documents\\SVN\\ClientProject\\new\\validator-common.pack",
				"C:\\Users\\devuser\\Documents\\SVN\\ClientProject\\new\\validator-erx.pack"		
		};
		
		for(String packFileDirPath:packFileDirPaths) {
			
			File packFileDir = new File(packFileDirPath);
	
			// Only names ending in ".json" are processed; other files in the pack directory are
			// left untouched.
			String[] fileNames = packFileDir.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if(name.endsWith(".json")) {
						return true;
					}
					
					return false;
				}
			});
			
			for(String fileName:fileNames) {
				// streamToString reads the whole file and closes the stream before the same path
				// is reopened for writing below.
				String jsonString = streamToString(new FileInputStream(packFileDirPath + File.separator + fileName));
				JsonElement je = jp.parse(jsonString);
	
				// The text before the first hyphen becomes the root path, e.g.
				// "StructureDefinition-foo.json" gives "StructureDefinition"; a name without a
				// hyphen makes indexOf return -1 and substring throws.
				String type = fileName.substring(0, fileName.indexOf("-"));
				trimJson(je, type);
	
				String prettyJsonString = gson.toJson(je);
	
				// Overwrites the source file in place, so each run works on already trimmed
				// output.
				FileOutputStream outputStream = new FileOutputStream(packFileDirPath + File.separator + fileName);
				outputStream.write(prettyJsonString.getBytes("UTF-8"));
				outputStream.close();
			}
		}
		System.out.println("Done");
	}
	
	/**
	 * Object keys extend the path with ".key", while array elements keep their parent's path. So
	 * every item of snapshot.element is checked against "StructureDefinition.snapshot.element.*"
	 * filters.
	 */
	static void trimJson(JsonElement aJson, String path) {
		if (aJson.isJsonObject()) {
			JsonObject json = aJson.getAsJsonObject();
			
			String[] filterPaths = new String[]{
					"StructureDefinition.version"
					,"StructureDefinition.text.div"

					,"StructureDefinition.snapshot.element.id"
					,"StructureDefinition.differential.element.id"

					,"StructureDefinition.snapshot.element.sliceName"
					,"StructureDefinition.differential.element.sliceName"

					,"StructureDefinition.snapshot.element.definition"
					,"StructureDefinition.differential.element.definition"

					,"StructureDefinition.snapshot.element.short"
					,"StructureDefinition.differential.element.short"

					,"StructureDefinition.snapshot.element.comment"
					,"StructureDefinition.differential.element.comment"

					,"StructureDefinition.snapshot.element.example"
					,"StructureDefinition.differential.element.example"
				};

			// Children are stripped before recursion, so a removed subtree is never visited.
			// Removing keys while iterating the entry set below would break that iteration.
			strip(json, path, filterPaths);

			for (Map.Entry<String, JsonElement> child : json.entrySet()) {
				trimJson(child.getValue(), path+"."+ child.getKey());
			}
		}
		else {
			if (aJson.isJsonArray()) {
				for (JsonElement e : aJson.getAsJsonArray()) {
					trimJson(e, path);
				}
			}
		}
	}
	
	static void strip(JsonObject json, String path, String[] filterPaths) {
		for (String filter : filterPaths) {
			// The trailing dot keeps a path from matching a filter that merely shares a name
			// prefix.
			if (filter.startsWith(path + ".")) {
				// At path "StructureDefinition.snapshot.element", the filter
				// "StructureDefinition.snapshot.element.id" leaves local "id".
				String local = filter.substring(path.length()+1);
				
				// Direct Children
				if (!local.contains(".") && json.has(local)){
					// Deeper filters, whose local part still has a dot, are skipped here and
					// matched later when recursion reaches their parent object.
					json.remove(local);
				}
			}
		}
	}
	
	/**
	 * Decodes the stream as UTF-8 one character at a time.
	 */
	private static String streamToString( InputStream input )
			throws IOException {
		InputStreamReader sr = new InputStreamReader(input,"UTF-8");
		StringBuilder b = new StringBuilder();
		int i = -1;
		while ((i = sr.read()) > -1) {
			char c = (char) i;
			b.append(c);
		}
		sr.close();
		// Removes every U+FEFF character, including a leading byte order mark, so the JSON parser
		// never sees it.
		return b.toString().replace("\uFEFF", "");
	}

}
