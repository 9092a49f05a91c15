/*
 * Marks public procurement contracts read from an RDF file with fraud red flags, then reads the
 * flagged contracts back out as CSV text. anotar chains the two steps on one model.
 * anotarContratos finds the contracts file through config.properties, loads it into a new Jena
 * ontology model, and adds red-flag and fraud-scenario individuals. It then links each contract
 * whose local name appears in one of three columns of the given array. devolverConsultaFraude runs
 * a SPARQL SELECT over that same model. Each call builds a fresh model, so nothing carries over
 * between calls.
 */
package ralroren;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Properties;

import org.apache.jena.ontology.Individual;
import org.apache.jena.ontology.OntModel;
import org.apache.jena.query.Query;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.ResultSet;
import org.apache.jena.query.ResultSetFormatter;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.ResIterator;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;

public class OnFraudManager {

	public static String ns = "http://somewhere#";
	public static String foafNS = "http://xmlns.com/foaf/0.1/";
	
    /**
     * Gathers the value at the given column of every row into a set, which collapses duplicates
     * and gives fast lookups. An empty array yields an empty set. A row shorter than index+1
     * throws ArrayIndexOutOfBoundsException.
     */
    private HashSet<String> getColumn(String[][] array, int index)
    {
        HashSet<String> column = new HashSet<String>(); // Create a HashSet object
        int longitud = array.length;
        for (int i = 0; i < longitud; i++)
        	column.add(array[i][index]); // Add the element to the HashSet
        return column;
    }
    
	/**
	 * Resolves the code source location to a file and takes its parent directory, which is the
	 * jar's folder or the parent of a classes directory. It reads config.properties from there.
	 * Any IOException or URISyntaxException has its trace printed and is rethrown wrapped in an
	 * IOException.
	 */
	private Properties readProperties() throws IOException
	{
		Properties prop = new Properties();
		try {
			File jarPath=new File(OnFraudManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			String propertiesPath=jarPath.getParentFile().getAbsolutePath();
			System.out.println(" propertiesPath-"+propertiesPath);
			// Try-with-resources closes the stream even when load fails.
			try (FileInputStream entrada=new FileInputStream(propertiesPath+"/config.properties")) {
				prop.load(entrada);
			}
			
		} catch (IOException | URISyntaxException e1) {
			e1.printStackTrace();
			throw new IOException(e1);
		}
		return prop;
	}
	

	
	/**
	 * Each row of expedientes needs at least three columns; columns 0, 1 and 2 are the three
	 * red-flag patterns. The contracts location comes from the rutacontratos key of the
	 * properties.
	 */
	public OntModel anotarContratos(String[][] expedientes) throws IOException
	{
		// jena api
		OntModel model = ModelFactory.createOntologyModel();
		Properties prop=readProperties();
		String fileName=prop.getProperty("rutacontratos");
	    model.read(fileName, null);
		Resource o_PPROCContract = model.createResource("http://contsem.unizar.es/def/sector-publico/pproc#Contract");
		Resource o_RedFlag= model.createResource("http://purl.org/ontology/onFraud#RedFlag"); //jena ontology
		Resource o_Fraud= model.createResource("http://purl.org/ontologies/onFraud#Fraude"); //jena ontology
		Resource o_CdI= model.createResource("http://purl.org/ontologies/onFraud#ConflictoDeInteres"); //jena ontology
		Resource o_Corr= model.createResource("http://purl.org/ontologies/onFraud#Corrupcion"); //jena ontology
		
		// Column 0 feeds redFlag1, column 1 feeds redFlag2 and column 2 feeds redFlag3.
		HashSet<String> patron1=this.getColumn(expedientes, 0);
		HashSet<String> patron2=this.getColumn(expedientes, 1);
		HashSet<String> patron3=this.getColumn(expedientes, 2);
		
		// Each red flag is later tied to one scenario: redFlag1 to fraude, redFlag2 to corrupcion,
		// redFlag3 to contratacionAmigos.
		Individual redFlag1=model.createIndividual("http://purl.org/purchase2pay/individuals/OutliersContratosUnicos",o_RedFlag);
		Individual redFlag2=model.createIndividual("http://purl.org/purchase2pay/individuals/ContratosCercanosUmbral",o_RedFlag);
		Individual redFlag3=model.createIndividual("http://purl.org/purchase2pay/individuals/AgregacionContratos",o_RedFlag);
		Individual contratacionAmigos=model.createIndividual("http://purl.org/purchase2pay/individuals/ContratacionAmigos",o_CdI);
		Individual corrupcion=model.createIndividual("http://purl.org/purchase2pay/individuals/EscenarioDeCorrupcion",o_Corr);
		Individual fraude=model.createIndividual("http://purl.org/purchase2pay/individuals/EscenarioGenerico",o_Fraud);		
		
		// each flagged contract is linked to the red flag of the first pattern that lists it
		ResIterator res=model.listResourcesWithProperty(RDF.type, o_PPROCContract);
		 // A model is a set of triples, so repeating the estaAsociadoCon statement for every
		 // matched contract still leaves one such triple per red flag. For example, a contract
		 // named in both column 0 and column 1 gets only redFlag1 and the generic scenario.
		 while (res.hasNext())
		{
			Resource r=res.next();
			
		// Matching uses getLocalName, the part of the URI after its namespace. The array must
		// therefore hold those local names, not full URIs.
		if (patron1.contains(r.getLocalName()) || patron2.contains(r.getLocalName()) || patron3.contains(r.getLocalName()))
		{
			if (patron1.contains(r.getLocalName()))
			{
				System.out.println(" 1 "+r.getLocalName());
				redFlag1.addProperty(model.createProperty("http://purl.org/ontology/PoCOnFraudInPPROC#señala"), r);
				redFlag1.addProperty(model.createProperty("http://purl.org/ontology/onFraud#estaAsociadoCon"), fraude);
			}
			else if (patron2.contains(r.getLocalName()))
				{
				System.out.println(" 2 "+r.getLocalName());
				redFlag2.addProperty(model.createProperty("http://purl.org/ontology/PoCOnFraudInPPROC#señala"), r);
				redFlag2.addProperty(model.createProperty("http://purl.org/ontology/onFraud#estaAsociadoCon"), corrupcion);
			}
			else {
				redFlag3.addProperty(model.createProperty("http://purl.org/ontology/PoCOnFraudInPPROC#señala"), r);
				redFlag3.addProperty(model.createProperty("http://purl.org/ontology/onFraud#estaAsociadoCon"), contratacionAmigos);
			}
		}}
	
		
		return model;

		
	}
	
/**
 * Every triple pattern in the query is required, so a flagged contract without a description,
 * supplier identifier, authority description or bundle price is left out. A contract yields one
 * row for each combination of matching values, for example one row per red flag that points to it.
 * Rows are sorted by supplier identifier.
 */
public String devolverConsultaFraude(OntModel model)
{

String prefix = "PREFIX pproc:<http://contsem.unizar.es/def/sector-publico/pproc#>\n"
			+"PREFIX schema:<http://schema.org/>\n" 
			+"PREFIX pc:<http://purl.org/procurement/public-contracts#>\n"
			+"PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"
			+"PREFIX owl:<http://www.w3.org/2002/07/owl#>\n"
			+"PREFIX org:<http://www.w3.org/ns/org#>\n"
			+"PREFIX pproc:<http://contsem.unizar.es/def/sector-publico/pproc#>\n"
			+"PREFIX dcterms:<http://purl.org/dc/terms/>\n"
			+"PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#>\n"
			+"PREFIX gr:<http://purl.org/goodrelations/v1#>\n"
			+"PREFIX foaf:<http://xmlns.com/foaf/0.1/>\n"
			+"PREFIX dc:<http://purl.org/dc/elements/1.1/>\n"
            +"PREFIX opr:<http://purl.org/ontology/PoCOnFraudInPPROC#>\n"
            +"PREFIX onfraud:<http://purl.org/ontologies/onFraud#>";
 




String queryString = "SELECT ?contract ?description ?identifier ?autoritydesc ?value ?redflag ?fraude\n " 
		            + " where{\n ?contract rdf:type pproc:Contract.\n "
		            + "?contract dcterms:description ?description. "
		            + "?contract pc:supplier ?organization. "
		            + "?contract pc:contractingAuthority ?autorityid. "
		            + "?contract pc:contractingAuthority ?autorityid. "
		            + "?autorityid dcterms:description  ?autoritydesc. "
		            + "?organization dcterms:identifier ?identifier. "
		            + " ?contract pc:actualPrice ?bp.\n"
		            + "      ?bp rdf:type pproc:BundlePriceSpecification;\n"
		            + "      gr:hasCurrencyValue ?value . " 
		            + "?redflag a <http://purl.org/ontology/onFraud#RedFlag> ; opr:señala ?contract ;\n"
		            + "<http://purl.org/ontology/onFraud#estaAsociadoCon> ?fraude . "
		            + " }\n  ORDER BY (?identifier) ";

       // QueryFactory.create parses the prefixes together with the query body and throws a
       // QueryParseException if the syntax is invalid.
       Query query = QueryFactory.create(prefix+queryString);
	   QueryExecution qexec = QueryExecutionFactory.create(query, model) ;
	     // outputAsCSV consumes the whole result set into the buffer before the return. The
	     // finally block closes the execution even if formatting throws.
	     try {
	         ResultSet results = qexec.execSelect() ;
	         ByteArrayOutputStream b=new ByteArrayOutputStream();
	         ResultSetFormatter.outputAsCSV(b, results);
	         System.out.println(b.toString(StandardCharsets.UTF_8));
	         // The CSV is written as UTF-8, so its bytes are decoded as UTF-8.
	         return b.toString(StandardCharsets.UTF_8);	        
	     } finally { qexec.close() ; }
	
}
	
	/**
	 * Entry point: annotates the contracts, then returns the CSV of flagged contracts from that
	 * same model. Any configuration or file read failure surfaces as an IOException.
	 */
	public String anotar(String[][] expedientes) throws IOException
	{
		OntModel modelo=this.anotarContratos(expedientes);
		return this.devolverConsultaFraude(modelo);
	}
	

}
