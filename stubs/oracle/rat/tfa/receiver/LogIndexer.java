/*
 * Stand-in for the outside program that writes the line-level index and taxonomy that
 * SearchFilesNew reads; it is not part of the search tool. It reads plain log files and writes
 * one document per line. Runs again on the same directories append, so each host gets its run.
 *
 * Usage: LogIndexer INDEXDIR TAXODIR HOSTNAME DATABASE INSTANCE FILETYPE FILE...
 */
package oracle.rat.tfa.receiver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.facet.FacetField;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyWriter;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class LogIndexer {

    public static void main(String[] args) throws IOException {
        if (args.length < 7) {
            System.err.println("Usage: LogIndexer INDEXDIR TAXODIR HOSTNAME DATABASE INSTANCE FILETYPE FILE...");
            System.exit(1);
        }
        FacetsConfig config = new FacetsConfig();
        config.setIndexFieldName("Hostname", "hostname");
        config.setIndexFieldName("Database", "database");
        config.setIndexFieldName("Instance", "instance");
        config.setIndexFieldName("Filetype", "filetype");
        config.setHierarchical("Filepath", true);
        IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_47, new CaseInsensitiveWhitespaceAnalyzer(Version.LUCENE_47));
        try (IndexWriter writer = new IndexWriter(FSDirectory.open(new File(args[0])), iwc);
             DirectoryTaxonomyWriter taxo = new DirectoryTaxonomyWriter(FSDirectory.open(new File(args[1])))) {
            for (int i = 6; i < args.length; i++) {
                File file = new File(args[i]).getAbsoluteFile();
                String path = file.getPath();
                String fid = Integer.toHexString(path.hashCode());
                long time = 0;
                int line = 0;
                for (String text : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    line++;
                    // A leading "yyyy-MM-dd HH:mm:ss" stamp gives the time; other lines keep the last one.
                    if (text.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*")) {
                        time = Long.parseLong(text.substring(0, 19).replaceAll("\\D", "") + "000");
                    }
                    Document doc = new Document();
                    doc.add(new StringField("ID", fid + "_" + line, Store.YES));
                    doc.add(new TextField("Fid", fid, Store.YES));
                    doc.add(new LongField("Linenumber", line, Store.YES));
                    doc.add(new LongField("Time", time, Store.YES));
                    doc.add(new StringField("Filename", file.getName(), Store.YES));
                    doc.add(new StoredField("Filepath", path));
                    doc.add(new TextField("Contents", text, Store.YES));
                    doc.add(new FacetField("Hostname", args[2]));
                    doc.add(new FacetField("Database", args[3]));
                    doc.add(new FacetField("Instance", args[4]));
                    doc.add(new FacetField("Filetype", args[5]));
                    doc.add(new FacetField("Filepath", path));
                    writer.addDocument(config.build(taxo, doc));
                }
            }
        }
    }
}
