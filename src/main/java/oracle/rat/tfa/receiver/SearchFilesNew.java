/*
 * Runs searches from the command line over a Lucene index whose documents are numbered lines of
 * files, plus a taxonomy index for facets, and writes each page of results as JSON to standard
 * output and to a file. main reads options into local and static settings. It builds a boolean
 * query from the user text, a Time range and optional field filters, and can compute facets. For
 * facets, fsearch buckets Time into calendar ranges sized by the span, and fsearch1 counts
 * taxonomy dimensions; both append to the shared static facetResults. doPagingSearch then sorts
 * and pages the hits, expands each one with nearby lines through addContextDocs, and emits the
 * page through writeToJsonFile_2, which reads groupby and groupIndex set earlier by main.
 */
package oracle.rat.tfa.receiver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonWriter;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.LabelAndValue;
import org.apache.lucene.facet.range.LongRange;
import org.apache.lucene.facet.range.LongRangeFacetCounts;
import org.apache.lucene.facet.taxonomy.FastTaxonomyFacetCounts;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.NumericUtils;
import org.apache.lucene.util.Version;

/**
 * All state is static and shared by every call in the process, so the settings from one query
 * carry into the next.
 */
public class SearchFilesNew {

    /**
     * Order matters. fsearch's Time result must be added first, then fsearch1 adds Hostname,
     * Database, Instance, Filetype and Filepath, so indexes 0 to 5 line up with dimarray. The list
     * is static and is emptied before each facet search.
     */
    static List <FacetResult> facetResults = new ArrayList <FacetResult>();
    /**
     * Facet dimension named by -groupby; it is left out of the Facets array and returned as Groups
     * instead. Empty means no grouping.
     */
    static String groupby = "";
    /**
     * Position of the groupby dimension in facetResults, set while main builds the facet array and
     * read later by writeToJsonFile_2.
     */
    static int groupIndex =0;
    
    /**
     * Time bounds are 17-digit numbers in the pattern yyyyMMddHHmmssSSS, the same pattern fsearch
     * and create_range parse, so this default is 2011-01-01 00:00:00.000. Both ends are inclusive
     * in the Time range query.
     */
    static long fromtime = 20110101000000000l;
    static long totime =   20160101000000000l;
    
  /**
   * Only static members exist, so no instance is ever made.
   */
  private SearchFilesNew() {}

  /** Simple command-line based search demo. */
  public static void main(String[] args) throws Exception {
     
    String usage =
      "Usage:\tjava org.apache.lucene.demo.SearchFiles [-index dir] [-field f] [-repeat n] [-queries file] [-query string] [-raw] [-paging hitsPerPage]\n\nSee http://lucene.apache.org/core/4_1_0/demo/ for details.";
    if (args.length > 0 && ("-h".equals(args[0]) || "-help".equals(args[0]))) {
      System.out.println(usage);
      System.exit(0);
    }


    // Main index and taxonomy index default to the same directory; -index and -tindex set them
    // apart.
    String index = "/tmp/tfaLuceneIndex";
    String tindex = "/tmp/tfaLuceneIndex";
    
    String field = "Contents";
    String queries = null;
    String output = "/tmp/consumer.json"; 
    int repeat = 0;
    boolean raw = false;
    String queryString = null;
    // Stays 0 without -paging; doPagingSearch then writes a page with no hits.
    int hitsPerPage = 0; 
    int pageNum = 1;
    int context = 1;
    int fsearch = 0;
    int fsearch3 = 0;
    String fq = "";
    String sortstr = "sort_ta";
    
    // Each value option reads args[i+1] and skips it. A value option given last throws
    // ArrayIndexOutOfBoundsException, and a non-number for a numeric option throws
    // NumberFormatException. Unknown arguments are ignored.
    for(int i = 0;i < args.length;i++) {
      if ("-index".equals(args[i])) {
        index = args[i+1];
        i++;
      } else if ("-tindex".equals(args[i])) {
    	  tindex = args[i+1];
          i++;
      } else if ("-field".equals(args[i])) {
        field = args[i+1];
        i++;
      } else if ("-queries".equals(args[i])) {
        queries = args[i+1];
        i++;
      } else if ("-query".equals(args[i])) {
        queryString = args[i+1];
        i++;
      } 
      else if ("-fq".equals(args[i])) {
    	  fq = args[i+1];
    	  i++;
      } else if ("-groupby".equals(args[i])) {
    	  groupby = args[i+1];
    	  i++;
      } else if ("-fromtime".equals(args[i])) {
    	  fromtime = Long.parseLong(args[i+1]);
    	  i++;
      } else if ("-totime".equals(args[i])) {
    	  totime = Long.parseLong(args[i+1]);
    	  i++;
      } else if ("-pageNum".equals(args[i])) {
    	  pageNum = Integer.parseInt(args[i+1]);
    	  i++;
      } 
      else if ("-context".equals(args[i])) {
    	  context = Integer.parseInt(args[i+1]);
    	  i++;
      } 
      else if ("-output".equals(args[i])) {
    	  output = args[i+1];
    	  i++;
      } 
      else if ("-sort".equals(args[i])) {
    	  sortstr = args[i+1];
    	  i++;
      } 
      else if ("-repeat".equals(args[i])) {
        repeat = Integer.parseInt(args[i+1]);
        i++;
      } else if ("-raw".equals(args[i])) {
        raw = true;
      } else if ("-fsearch".equals(args[i])) {
        fsearch = 1;
      } else if ("-fsearch3".equals(args[i])) {
          fsearch3 = 1;
      } 
      else if ("-paging".equals(args[i])) {
        hitsPerPage = Integer.parseInt(args[i+1]);
        if (hitsPerPage <= 0) {
          System.err.println("There must be at least 1 hit per page.");
          System.exit(1);
        }
        i++;
      } 
    }


    
    // Both readers stay open for every query in the loop and are closed after it ends.
    IndexReader reader = DirectoryReader.open(FSDirectory.open(new File(index)));
    TaxonomyReader taxoReader = new DirectoryTaxonomyReader(FSDirectory.open(new File(tindex)));
    
    IndexSearcher searcher = new IndexSearcher(reader);
    CaseInsensitiveWhitespaceAnalyzer analyzer = new CaseInsensitiveWhitespaceAnalyzer(Version.LUCENE_47);

    // -fsearch3 prints the smallest and largest indexed Time once, before any query is read.
    if(fsearch3 !=0) { 
    	getminmax(reader,fromtime,totime);
    }
    // Queries come from the -queries file, or else from standard input, read as UTF-8; the same
    // reader also answers the paging prompts.
    BufferedReader in = null;
    if (queries != null) {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(queries), "UTF-8"));
    } else {
      in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
    }
    // Unqualified terms search the -field field, Contents by default.
    QueryParser parser = new QueryParser(Version.LUCENE_40, field, analyzer);
    while (true) {
      if (queries == null && queryString == null) {                        // prompt the user
        System.out.println("Enter query: ");
      }

      // With -query the loop runs once and stops at the break after the search.
      String line = queryString != null ? queryString : in.readLine();

      if (line == null || line.length() == -1) {
        break;
      }

      line = line.trim();
      // A blank line ends the session.
      if (line.length() == 0) {
        break;
      }
      // Handed to doPagingSearch, which prints the seconds elapsed after each interactive page.
      long startTime = System.currentTimeMillis();
      BooleanQuery  bq = new BooleanQuery(); 
      Query prequery = null;
      // Input is lowercased before parsing. Example: Disk-Error becomes disk\-error* after
      // escaping, a prefix query, while text ending in a double quote is parsed as typed, such as
      // a quoted phrase.
      String querystr = line.toLowerCase();
      // unquoted input is escaped and matched as a prefix
      if (!querystr.endsWith("\"")) {
    	  querystr = QueryParser.escape(querystr);
    	  querystr = querystr + "*";  
      }
	  prequery = parser.parse(querystr);
	  // Both clauses are required, so only documents whose Time lies in [fromtime, totime] match.
	  NumericRangeQuery nrquery = NumericRangeQuery.newLongRange("Time", fromtime,totime,true,true);

	  bq.add(prequery,BooleanClause.Occur.MUST);
	  bq.add(nrquery,BooleanClause.Occur.MUST);
      
	  // fq has the form Field=v1,v2;Field2=v3. Values of one field are SHOULD clauses, so any one
	  // may match, and each field group is MUST. Example: Hostname=a,b;Filetype=log keeps hits
	  // from host a or b whose Filetype is log. Values go into TermQuery without analysis, so they
	  // must equal indexed terms exactly; a filter without = throws
	  // ArrayIndexOutOfBoundsException.
	  if(!fq.isEmpty()) {
    	  //construct another boolean query object
    	  String [] filters = fq.split(";");
    	  BooleanQuery newbq = new BooleanQuery();
    	  BooleanQuery[] resbq = new BooleanQuery[filters.length];
    	  for (int i=0; i<filters.length;i++) { 
    	       resbq[i] = new BooleanQuery();
               String [] sbquery = filters[i].split("=");
               String [] item = sbquery[1].split(",");
               TermQuery[] allterm = new TermQuery[1+item.length];
               for (int j = 0; j<item.length; j++) {
            	allterm[j] = new TermQuery(new Term(sbquery[0],item[j]));
          	    resbq[i].add(new BooleanClause(allterm[j], BooleanClause.Occur.SHOULD));
                }
               newbq.add(new BooleanClause(resbq[i],BooleanClause.Occur.MUST));
          }
          	
    	  // The filtered query is built fresh, so the text and Time clauses are added again and
    	  // newbq replaces the earlier bq.
    	  newbq.add(new BooleanClause(prequery,BooleanClause.Occur.MUST));
    	  bq = newbq;
    	  bq.add(nrquery,BooleanClause.Occur.MUST);
      }
      
      
      System.out.println("Searching for: " + bq.toString(field));
      // Collects the facet objects and goes to doPagingSearch as its facet_builder.
      JsonArrayBuilder array_builder = Json.createArrayBuilder();    
      
      if (fsearch != 0) {            
          String []  dimarray = null;
          
         // Filepath is faceted only when grouping, so dimarray has five or six names, in the same
         // order fsearch and fsearch1 fill facetResults.
         if(groupby.length() > 0) { 
        
              dimarray = new String[6];
              dimarray[0] = "Time"; 
              dimarray[1] = "Hostname"; 
              dimarray[2] = "Database";
              dimarray[3] = "Instance";
              dimarray[4] = "Filetype";
              dimarray[5] = "Filepath";
         } 
        else  {
              dimarray = new String[5];
              dimarray[0] = "Time"; 
              dimarray[1] = "Hostname"; 
              dimarray[2] = "Database";
              dimarray[3] = "Instance";
              dimarray[4] = "Filetype";
        }
         
         
         // Clearing before adding keeps Time at index 0 for each query; fsearch1 then appends five
         // more. Filepath is always appended, so facetResults holds six entries even when dimarray
         // has five.
         FacetResult timeResult = fsearch(searcher,bq,fromtime,totime);
         LabelAndValue [] res = timeResult.labelValues;
         facetResults.clear();
         facetResults.add(timeResult);
         fsearch1(reader,searcher,bq,taxoReader);
          
          // Each dimension becomes {"Facet": name, "values": [{label: count}, ...]} with counts as
          // strings. The groupby dimension is skipped here and its index kept for build_group; a
          // null facet result leaves the object without values.
          for (int j = 0 ; j < dimarray.length; j++) {
              JsonObjectBuilder job = Json.createObjectBuilder();
              if (groupby.equals(dimarray[j])) { 
            	  groupIndex = j ;
            	  continue;
              } 
              job.add("Facet",dimarray[j]);
              FacetResult result= facetResults.get(j);
              if(result!=null) {
                   res = result.labelValues;
                   JsonArrayBuilder values = Json.createArrayBuilder();
               
                   for(int k=0;k<res.length;k++) {
                      JsonObject value = Json.createObjectBuilder()
                                 .add(res[k].label, res[k].value.toString())
                                 .build();
                        values.add(value);
                   }
                   job = job.add("values",values.build());
              }
            
              array_builder.add(job);
          }
      }    
      
      // -repeat reruns the query for the top 100 hits that many times and prints the total
      // milliseconds; those results are discarded.
      if (repeat > 0) {                           // repeat & time as benchmark
        Date start = new Date();
        for (int i = 0; i < repeat; i++) {
          searcher.search(bq, null, 100);
        }
        Date end = new Date();
        System.out.println("Time: "+(end.getTime()-start.getTime())+"ms");
      }
      // sort_ta orders by Time ascending and sort_td by Time descending, both then by Filename and
      // Linenumber; sort_rv uses score; any other value sorts by Filename, then Time, then
      // Linenumber.
      Sort sort = null ;
      if(sortstr.equals("sort_ta")) {
      	sort = new Sort (new SortField[]{new SortField("Time",SortField.Type.LONG),
      									new SortField("Filename", SortField.Type.STRING),
      									new SortField("Linenumber",SortField.Type.LONG)});
      } else if (sortstr.equals("sort_td")) {
    	sort = new Sort (new SortField[]{new SortField("Time", SortField.Type.LONG,true),
				new SortField("Filename", SortField.Type.STRING),
				new SortField("Linenumber",SortField.Type.LONG)});
      } else if (sortstr.equals("sort_rv")) {
  		sort = Sort.RELEVANCE;  
      } else {
        sort = new Sort (new SortField[]{new SortField("Filename", SortField.Type.STRING),
        			                      new SortField("Time",SortField.Type.LONG),
        								  new SortField("Linenumber",SortField.Type.LONG)});
      }
      // Paging is interactive only when queries come from standard input and no -query was given.
      doPagingSearch(in, searcher, bq, hitsPerPage, raw, queries == null && queryString == null,output,pageNum,context,analyzer,array_builder,sort,startTime);

      if (queryString != null) {
        break;
      }
    }
    reader.close();
    taxoReader.close();
  }
	
  /**
   * Walks the full-precision terms of the numeric Time field and prints the smallest and largest
   * decoded values, skipping zero. Nothing is returned or stored.
   */
  public static void getminmax(IndexReader reader, long fromTime, long toTime)  throws IOException {
	  // filterPrefixCodedLongs keeps only full-precision terms, so each indexed value is seen once
	  // rather than once per trie precision level.
	  TermsEnum termsEnum = NumericUtils.filterPrefixCodedLongs(MultiFields.getFields(reader).terms("Time").iterator(null));
	  BytesRef term = null;
      long termu ;
      long max = 0;
      // With no non-zero terms the output is min Long.MAX_VALUE and max 0.
      long min = Long.MAX_VALUE ;
	  while (true) {
	    if ((term = termsEnum.next()) == null) {
	      break;
	    }
	  	termu = NumericUtils.prefixCodedToLong(term);
        
       if(termu ==0) 
        continue;
       if (termu > max ) { 
	     max = termu ; 
       }
	   if (termu < min) {
        min = termu;
	   } 
	  }
	  System.out.println("min:"+min + " max:"+max);
  }
	
  
  /**
   * Changes the static bounds that later Time range queries and facet searches in the same process
   * read.
   */
  public static void setmin(long fromtime) {
	  SearchFilesNew.fromtime = fromtime;
  }
  
  public static void setmax(long totime) {
	  SearchFilesNew.totime = totime; 
  }
  
  
  /**
   * Reads facetResults at groupIndex, so a facet search must have filled the list first; on an
   * empty list get throws IndexOutOfBoundsException. Returns [{label: count}, ...] with counts as
   * strings, or an empty array when the entry is null.
   */
  public static JsonArray build_group (String dim,int groupIndex) {
	  JsonObjectBuilder all = Json.createObjectBuilder();
	  FacetResult result= facetResults.get(groupIndex);
      LabelAndValue [] res = result == null ? new LabelAndValue[0] : result.labelValues;
      JsonArrayBuilder values = Json.createArrayBuilder();
      
      for(int k=0;k<res.length;k++) {
          JsonObject value = Json.createObjectBuilder()
                     .add(res[k].label, res[k].value.toString())
                     .build();
            values.add(value);
       }
      return   values.build();
	
  }

  /**
   * Counts taxonomy facets over every document matching bq: FacetsCollector.search keeps 10 top
   * docs, but the collector records all matches. Hostname, Database, Instance and Filetype each
   * have their own index field, so each needs its own FastTaxonomyFacetCounts; Filepath uses the
   * default facet field and is hierarchical, so its top children are the first path level.
   */
  public static void fsearch1(IndexReader reader, IndexSearcher searcher, Query bq, TaxonomyReader taxonomyReader) throws IOException{
      FacetsCollector collector = new FacetsCollector();
      FacetsCollector.search(searcher, bq, 10, collector);
      FacetsConfig config = new FacetsConfig();
      config.setIndexFieldName("Hostname", "hostname");
      config.setIndexFieldName("Database", "database");
      config.setIndexFieldName("Instance", "instance");
      config.setIndexFieldName("Filetype", "filetype");
      config.setHierarchical("Filepath",true);
      
      Facets hostFacets = new FastTaxonomyFacetCounts ("hostname",taxonomyReader, config, collector);
      Facets databaseFacets = new FastTaxonomyFacetCounts ("database",taxonomyReader, config, collector);
      Facets instanceFacets = new FastTaxonomyFacetCounts("instance",taxonomyReader, config, collector);
      Facets filetypeFacets = new FastTaxonomyFacetCounts ("filetype",taxonomyReader, config, collector);
      Facets pathFacets = new FastTaxonomyFacetCounts (taxonomyReader, config, collector);
      
      // Limits differ: up to 1000 hostnames and file types, and up to 10000 databases, instances
      // and path children.
      facetResults.add(hostFacets.getTopChildren(1000,"Hostname"));
      facetResults.add(databaseFacets.getTopChildren(10000,"Database"));
      facetResults.add(instanceFacets.getTopChildren(10000,"Instance"));
      facetResults.add(filetypeFacets.getTopChildren(1000,"Filetype"));
      facetResults.add(pathFacets.getTopChildren(10000,"Filepath"));
  }
	

  /**
   * Wraps the array as {"Results": [...]} and prints it to standard output only.
   */
  public static void writeToJsonFile(JsonArrayBuilder array_builder) throws IOException {

      JsonObjectBuilder job = Json.createObjectBuilder();
      JsonObject results = job.add("Results",array_builder.build()).build();
      StringWriter stWriter = new StringWriter();
      JsonWriter jsonWriter = Json.createWriter(stWriter);
      jsonWriter.writeObject(results);
      jsonWriter.close();
      System.out.println(stWriter.toString());
      return; 
  }
  
  /**
   * Prints one object to standard output with Facets, Groups (only when groupby is set), Hits and
   * Results, and returns its text.
   */
  public static String writeToJsonFile_2(JsonArrayBuilder facet_builder, JsonArrayBuilder array_builder,int hits) throws IOException {

      JsonObjectBuilder job = Json.createObjectBuilder();
      JsonArray facets = facet_builder.build();
      JsonArray results = array_builder.build();
      job.add("Facets",facets);
      // Groups relies on groupIndex, which main sets only while building the facet array.
      if(!groupby.isEmpty()) {
    	  job.add("Groups",build_group(groupby,groupIndex));
      }
      job.add("Hits",hits);
      job = job.add("Results",results);

      JsonObject finalobject = job.build();
      StringWriter stWriter = new StringWriter();
      JsonWriter jsonWriter = Json.createWriter(stWriter);
      jsonWriter.writeObject(finalobject);
      jsonWriter.close();
      System.out.println(stWriter.toString());
      return stWriter.toString(); 
  }
  
/**
 * Appends a one-member object {key: value} to facet_builder.
 */
public static void addToFacetJsonArray(JsonArrayBuilder facet_builder, String key, String value) throws IOException {

   JsonObjectBuilder job = Json.createObjectBuilder();
   job.add(key,value);
   facet_builder.add(job);
}
  
  
/**
 * Adds the lines around a hit from the same file, sorted by line number. linenumber is the
 * previous hit's line when it was in the same file, or -1 when there is none.
 */
public static void addContextDocs(JsonArrayBuilder array_builder, Document con, int context, IndexSearcher searcher, Analyzer analyzer,int linenumber) throws IOException {
	  
      String id =con.get("ID");
      // get the ID tag and linenumber tag 
      String lineno = con.get("Linenumber");    
      // Linenumber must be stored and numeric or the parse below throws NumberFormatException; Fid
      // is parsed as a query to select the lines of this hit's file.
      String fid = con.get("Fid");
      // range between Ceiling(context/2) and floor(context/2)
      Long ln = Long.parseLong(lineno);
      // context/2 is integer division on both sides. So context 5 gives lines ln-2 to ln+2, and
      // context 1 gives only the hit line. Without an earlier hit the start is clamped to line 1.
      Long minrange = Math.max(1,ln-(context/2));
      // ID must contain an underscore; otherwise lastIndexOf gives -1 and substring throws
      // StringIndexOutOfBoundsException.
      String fname = id.substring(0,id.lastIndexOf('_'));
      String id1 = fname.concat("*");
      Long maxrange = ln+(context/2);
      // When the previous hit was earlier in the same file, linenumber holds its line and the
      // window start moves past lines already written. In effect minrange = max(linenumber +
      // context/2 + 1, ln - context/2). With context 5, a previous hit at 50 and this one at 53,
      // gap is 0 and minrange is 53, since 48 to 52 were already shown.
      if(linenumber > 0 && ln > linenumber) { 
    	  //set the range properly
    	  //if at the same file
    	  long gap = ln - (linenumber + (context/2)+1);
    	  // the lower bound 
    	  if(gap <=0 ) {
    		  minrange = ln-gap;
    	  } 
    	  else if (gap <= context/2) {
    		  minrange = ln - gap;
    	  } else 
    		  minrange = ln - (context/2);
    	  
    	  // adjust maxrange
    	  long g = ln +(context/2) - minrange;
    	  // Every branch leaves maxrange at ln + context/2: the previous hit comes before this
    	  // one, so g is not negative.
    	  if(g < 0) { 
    		  maxrange = ln + g;  
    	  } else if (g   >= context/2) {
    		  maxrange = ln + (context/2);
    	  } else {
    		  maxrange = minrange + g; 
    	  }
    	  
    	  
      }
      // Number of lines in the window; it caps how many documents are added below.
      long range = maxrange-minrange+1;
      String end = fname.concat("_").concat(maxrange.toString());
      String query = "ID:".concat(id1);
      String range1 = "Linenumber:[".concat(minrange.toString()).concat(" TO ").concat(maxrange.toString()).concat(" ]");
      BooleanQuery  bq = new BooleanQuery();
      QueryParser fid_parser = new QueryParser(Version.LUCENE_40, "Fid", analyzer);
      try {
      Query fidQuery = fid_parser.parse(fid);
      // The Fid query and the line range are both required, with inclusive ends.
      NumericRangeQuery nrquery = NumericRangeQuery.newLongRange("Linenumber", minrange,maxrange,true,true);
      bq.add(fidQuery,BooleanClause.Occur.MUST);
      bq.add(nrquery,BooleanClause.Occur.MUST);
      // At most 10 lines are fetched, so a window wider than 10 lines is cut to its first 10.
      TopFieldDocs docsall = searcher.search(bq, 10, new Sort (new SortField[]{new SortField("Linenumber", SortField.Type.LONG)}));
      int totalhit = docsall.totalHits;
      ScoreDoc [] hits = docsall.scoreDocs;      
      // Adds the smallest of the total matches, the fetched docs and the window size.
      long hit = Math.min(Math.min(totalhit, hits.length),range);
      for(int i =0 ;i<hit;i++) {
    	 addToJsonArray(array_builder,searcher.doc(hits[i].doc));
      }
      } catch(ParseException p) {
           // A Fid that fails to parse prints "exception" and adds no lines for this hit.
           System.out.println("exception");
      }
  }
	  
  
  /*
   *  add the json object to the jsonobject array 
   */
  public static void addToJsonArray(JsonArrayBuilder array_builder, Document con) throws IOException {
      // Seven stored fields are copied as strings. JsonObjectBuilder.add throws
      // NullPointerException on a null value, so each field must be stored on every document.
      JsonObjectBuilder job = Json.createObjectBuilder();
      job.add("ID", con.get("ID"));
      job.add("Fid",con.get("Fid"));
      job.add("Linenumber",con.get("Linenumber"));
      job.add("Filepath", con.get("Filepath"));
      job.add("Filename", con.get("Filename"));
      job.add("Time",con.get("Time"));
      job.add("Contents", con.get("Contents"));
      array_builder.add(job);
  }
  
  /**
   * Returns the first boundary after st for the interval, with milliseconds set to 0. Calendar is
   * lenient by default, so month 12 or day 32 rolls into the next year or month. Example: st at
   * 2011-03-15 10:20:30 gives 2011-04-01 00:00:00 for month and 2011-03-16 00:00:00 for day. week
   * adds seven days and keeps the time of day; an unknown interval adds one second.
   */
  public static Date  get_start_interval(long st, String interval) { 
  	Calendar cal = Calendar.getInstance();
  	Calendar cal_start = Calendar.getInstance();
  	cal.setTimeInMillis(st);
  	int year = cal.get(Calendar.YEAR);
  	int mon = cal.get(Calendar.MONTH);
  	int day = cal.get(Calendar.DATE);
  	int hour = cal.get(Calendar.HOUR_OF_DAY);
  	int min = cal.get(Calendar.MINUTE);
  	int sec = cal.get(Calendar.SECOND);
  	if (interval.equals("year")) {
  		year = year + 1;
  		mon = 0 ;
  		day = 1;
  		hour = 0;
  		min = 0;
  		sec = 0;
  	} else if (interval.equals("month")) { 
  		mon = mon + 1;
  		day = 1;
  		hour = 0;
  		min = 0;
  		sec = 0;
  	} else if (interval.equals("week")) {
  	     day = day + 7;
  	} else  if(interval.equals("day")) { 
  		day = day + 1;
  		hour = 0;
  		min = 0;
  		sec = 0;
  	} else if(interval.equals("hour")) { 
  		hour = hour + 1;
  		min = 0;
  		sec = 0;
  	} else if(interval.equals("minute")) {
  		min = min + 1;
  		sec = 0;
  	} else { 
  	    sec = sec +1;
  	}
  	cal_start.set(Calendar.YEAR, year);
  	cal_start.set(Calendar.MONTH, mon);
  	cal_start.set(Calendar.DATE, day);
  	cal_start.set(Calendar.HOUR_OF_DAY, hour);
  	cal_start.set(Calendar.MINUTE, min);
  	cal_start.set(Calendar.SECOND, sec);
  	cal_start.set(Calendar.MILLISECOND, 0);
  	return cal_start.getTime();
  }
  
  /**
   * Formats only start, with a pattern chosen by interval; week and unknown intervals show the
   * full time. Month names follow the default locale.
   */
  public static String get_label ( Date start, Date end, String interval) {
  	SimpleDateFormat df;
  	if(interval.equals("year")) {
  		df = new SimpleDateFormat ("yyyy");
  		
  	} else if (interval.equals("month")) {
    		df = new SimpleDateFormat ("MMM yyyy");
  	} else if (interval.equals("week")) { 
  		df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  	} else if(interval.equals("day")) {
    		df = new SimpleDateFormat ("dd MMM yyyy");
  	} else  {
  		df = new SimpleDateFormat("yyyy MMM dd HH:mm:ss");
  	}
  	
  	return df.format(start);
  }
  
  /**
   * Fills ranges with half-open [from, to) LongRange buckets whose bounds are yyyyMMddHHmmssSSS
   * numbers, the form Time is compared in. The first bucket runs from st to the first boundary;
   * each later one spans one interval, and the last is cut at end. Example: month from
   * 20110115000000000 to 20110320000000000 gives Jan 15 to Feb 1, Feb 1 to Mar 1, and Mar 1 to Mar
   * 20.
   */
  public static void create_range( List<LongRange> ranges, long st, long end, long steps, String interval) throws Exception {
		  int num = 0;
		  // the first range runs from the start up to the next interval boundary
		  SimpleDateFormat myFmt = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		  String label = "";
		  SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		  Date st_time = sf.parse(Long.toString(st));
		  Date et_time = sf.parse(Long.toString(end));
		  long st_1 = st_time.getTime();
		  long et   = et_time.getTime();
		  Date start = get_start_interval(st_1,interval);
		  Calendar current_time = Calendar.getInstance();
		  label = get_label(st_time,start,interval);
		  LongRange lg = new LongRange(label,Long.parseLong(myFmt.format(st_time)),true,Long.parseLong(myFmt.format(start)),false);
		  ranges.add(lg);
		  boolean match = false;
		  while (true) {
		  
		  // add one range per interval; the last one is cut at the end time
			  	Date temp = sf.parse(myFmt.format(start));
				current_time.setTimeInMillis(temp.getTime());
				if(interval.equals("year")) {
					current_time.add(Calendar.YEAR, 1);
				} else if (interval.equals("month")) {
					current_time.add(Calendar.MONTH,1);
				} else if (interval.equals("week")) {
					current_time.add(Calendar.DAY_OF_MONTH,7);
				} else if(interval.equals("day")) {
					current_time.add(Calendar.DAY_OF_MONTH, 1);
				} else if(interval.equals("hour")) {
					current_time.add(Calendar.HOUR_OF_DAY,1);
				} else if(interval.equals("minute")) {
					current_time.add(Calendar.MINUTE,1);
				} else {
					current_time.add(Calendar.SECOND,1);
				}
				// set the current time...
				start.setTime(current_time.getTimeInMillis());
				
			    label = get_label(temp,et_time,interval);
		  	// check whether the range reaches the end date
		  	if(start.getTime() >= et) { 
		  		match = true;     
		  		label = get_label(temp,et_time,interval);
		  		start = et_time;
		  	} else {
		  		label = get_label(temp,et_time,interval);
		  		
		  	} 
	  		lg = new LongRange(label,Long.parseLong(myFmt.format(temp)),true,Long.parseLong(myFmt.format(start)),false);
	  		ranges.add(lg); 
	  		if (match == true)
		  		break; 
	  		num++; 
		  }	  
 
	}
  
  
  
  
  
//  this is to generate the facets...   
  public static FacetResult fsearch(IndexSearcher searcher, Query query,long fromtime,long totime) throws Exception {
	  
	  Query q = query ; 
	  
      long seconds = 1000;               
      long minutes = seconds * 60;       
      long hours = minutes * 60;         
      long days = hours * 24;            
      long weeks = days * 7;             
      long months = days * 30;           
      long years = days * 365;      
	  
      SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
      Date start_time = sf.parse(Long.toString(fromtime));
      Date end_time = sf.parse(Long.toString(totime));
      // Span in days as a float, which picks the bucket size. Example: the default 2011-01-01 to
      // 2016-01-01 is 1826 days, over 365 and at most 2000, so buckets are months.
      float time_diff = end_time.getTime() - start_time.getTime();
      time_diff = time_diff / (days);
      List <LongRange> ranges = new ArrayList <LongRange> ();
      
      // Thresholds: over 2000 days gives years, over 365 months, over 30 weeks, over 4 days, over
      // 0.1 day (2.4 hours) hours, over 0.04 day (57.6 minutes) minutes, and anything shorter
      // seconds.
      if (time_diff > 2000) {
      // divided by 1 year, format: yyyy-mm-dd hh:mm:ss => yyyy - yyyy
    	    create_range (ranges,fromtime,totime,years,"year");
    
      } else if (time_diff <= 2000 && time_diff >365) { 
      // divided by 1 month, format: yyyy-mm => yyyy-mm
    	      create_range (ranges,fromtime,totime,months,"month");
      } else if (time_diff <= 365 && time_diff > 30) {
      // divided by 7 days, format: yyyy - mm - (day)1 - (day)2  
    	      create_range (ranges,fromtime,totime,weeks,"week");
      } else if (time_diff <= 30 && time_diff > 4) { 
    	      create_range (ranges,fromtime,totime,days,"day");
      } else if (time_diff <= 4 && time_diff > 0.1) { 
    	      create_range (ranges,fromtime,totime,hours,"hour");
      } else if (time_diff <= 0.1 && time_diff > 0.04) { 
    	      create_range (ranges,fromtime,totime,minutes,"minute");
      } else { 
    	      create_range (ranges,fromtime,totime,minutes,"second");
      }

      if (q == null) {
        q = new MatchAllDocsQuery();
      }
      FacetsCollector fc = new FacetsCollector();
      // The collector records every match, which the range counts are computed from.
      TopDocs a = FacetsCollector.search(searcher, q, 100, fc);
      
      LongRange[] r = new LongRange[ranges.size()] ;
                    
      ranges.toArray(r);
      	
      
      // Counts matching documents per range by their Time value, labelled with the names from
      // create_range.
      Facets facets = new LongRangeFacetCounts("Time",fc,r);
      
      return facets.getTopChildren(100, "Time");
  }
  /**
   * This demonstrates a typical paging search scenario, where the search engine presents 
   * pages of size n to the user. The user can then go to the next page if interested in
   * the next hits.
   * 
   * When the query is executed for the first time, then only enough results are collected
   * to fill the requested page. If the user wants to page beyond this limit, then the query
   * is executed another time and all hits are collected.
   * 
   */
  public static void doPagingSearch(BufferedReader in, IndexSearcher searcher, Query query, 
                                     int hitsPerPage, boolean raw, boolean interactive, String output, int pagenum, int context, Analyzer analyzer,
                                     JsonArrayBuilder facet_builder, Sort sort, long startimer) throws IOException {
 
    // Collect enough docs to show the requested page
    System.out.println("query:"+query.toString());
    // Collects only enough hits to reach the requested page. Example: pagenum 3 and hitsPerPage 10
    // collect 31 hits, start is 20 and end is min(total, 30). With hitsPerPage 0, one hit is
    // collected and end is 0, so one page with no results is written and the loop stops.
    TopFieldDocs results = searcher.search(query, 1+pagenum*hitsPerPage,sort);

    ScoreDoc[] hits = results.scoreDocs;
    
    int numTotalHits = results.totalHits;
    System.out.println(numTotalHits + " total matching documents");

    int start = (pagenum -1)  * hitsPerPage;
    int end = Math.min(numTotalHits, pagenum*hitsPerPage);
        
    while(true) {      
      // Happens only in interactive paging after moving past the collected hits; any answer other
      // than blank or n reruns the search for all matches.
      if (end > hits.length) {
        System.out.println("Only results 1 - " + hits.length +" of " + numTotalHits + " total matching documents collected.");
        System.out.println("Collect more (y/n) ?");
        String line = in.readLine();
        if (line.length() == 0 || line.charAt(0) == 'n') {
          break;
        }

        hits = searcher.search(query, numTotalHits, sort).scoreDocs;
      }
    
      // construct the array before writing that onout..
      JsonArrayBuilder array_builder = Json.createArrayBuilder(); 
      end = Math.min(hits.length, start + hitsPerPage);

	  // The file is recreated for each page, so it holds only the last page written.
	  File cfile = new File(output);
      if(cfile.exists())
    	  cfile.delete();
      cfile.createNewFile();
      FileWriter fi = new FileWriter(cfile,true);
      BufferedWriter bw = new BufferedWriter(fi);
      int last_line=-1;
      String last_fname="";
      for (int i = start; i < end; i++) {
        
         // With raw every hit is skipped, so the page's Results stay empty.
         if (raw) {
          continue;
        }
        Document doc = searcher.doc(hits[i].doc);
     
        try {
        	String currentfile = doc.get("Filepath");
        	// Only the reset depends on the file change; the context lookup and the bookkeeping
        	// below run for every hit. last_line carries the previous hit's line so addContextDocs
        	// can skip lines already emitted for that file when this hit comes after it, and -1 turns
        	// that trimming off.
        	if (!last_fname.equals(currentfile))
        		last_line = -1;
        		addContextDocs(array_builder,doc,context,searcher,analyzer,last_line);
        		last_fname = currentfile;
        	    last_line = Integer.parseInt(doc.get("Linenumber"));
         } catch (IOException ex){
        	 System.out.println("got excpetion");
        	 ex.printStackTrace();
        }
      }
      
      try {
		// Hits is end - start, the count on this page; writeToJsonFile_2 also prints the same
		// text.
		bw.write(writeToJsonFile_2(facet_builder,array_builder,end-start));
	} catch (IOException e) {
		e.printStackTrace();
	} 
      
      bw.close();
       
      // Non-interactive runs write one page and return.
      if (!interactive || end == 0) {
        break;
      }
          long stopdiff = System.currentTimeMillis();
	   stopdiff = (stopdiff - startimer)/1000;
	   System.out.println("time elapsed:" + stopdiff);  
      // Stops when the page ends at the last match.
      if (numTotalHits - end ==0)
    	  break;
      
      if (numTotalHits >= end) {
        boolean quit = false;
        while (true) {
          System.out.print("Press ");
          if (start - hitsPerPage >= 0) {
            System.out.print("(p)revious page, ");  
          }
          if (start + hitsPerPage < numTotalHits) {
            System.out.print("(n)ext page, ");
          }
          System.out.println("(q)uit or enter number to jump to a page.");
          
          String line = in.readLine();
          if (line.length() == 0 || line.charAt(0)=='q') {
            quit = true;
            break;
          }
          if (line.charAt(0) == 'p') {
            start = Math.max(0, start - hitsPerPage);
            break;
          } else if (line.charAt(0) == 'n') {
            if (start + hitsPerPage < numTotalHits) {
              start+=hitsPerPage;
            }
            break;
          } else {
            // Input not starting with q, p or n is read as a page number, and non-numeric text
            // throws NumberFormatException. Page k starts at (k - 1) * hitsPerPage and is accepted
            // only when that index is below numTotalHits.
            int page = Integer.parseInt(line);
            if ((page - 1) * hitsPerPage < numTotalHits) {
              start = (page - 1) * hitsPerPage;
              break;
            } else {
              System.out.println("No such page");
            }
          }
        }
        if (quit) break;
        // end follows the new start and is then trimmed to the collected hits at the top of the
        // loop.
        end = Math.min(numTotalHits, start + hitsPerPage);
      }
    }
  }
}
