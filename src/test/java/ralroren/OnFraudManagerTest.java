/*
 * Unit tests for OnFraudManager that pass rows of three contract columns to anotarContratos, then
 * inspect the resulting ontology model or the CSV text from devolverConsultaFraude and anotar. The
 * placeholder "-" fills columns that name no contract. Helper methods read, through Jena, which
 * flags point at a contract and which scenario a flag is linked to. The last test loads a copied
 * class through its own loader to check that configuration is found from a folder whose path
 * contains spaces.
 */
package ralroren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.jena.ontology.OntModel;
import org.apache.jena.rdf.model.RDFNode;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs on the shipped config.properties and example/contratos.ttl. */
public class OnFraudManagerTest {

	private static final String IND = "http://purl.org/purchase2pay/individuals/";
	private static final String SENALA = "http://purl.org/ontology/PoCOnFraudInPPROC#señala";
	/**
	 * Header row that every CSV result is expected to start with.
	 */
	private static final String CABECERA = "contract,description,identifier,autoritydesc,value,redflag,fraude";

	private final OnFraudManager manager = new OnFraudManager();

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	/**
	 * Gathers the URIs of all subjects that point at the contract through señala; it yields an
	 * empty list when the contract has no flag.
	 */
	private List<String> banderas(OntModel model, String contrato)
	{
		List<String> banderas = new ArrayList<String>();
		model.listSubjectsWithProperty(model.createProperty(SENALA), model.createResource(OnFraudManager.ns + contrato))
			.forEachRemaining(r -> banderas.add(r.getURI()));
		return banderas;
	}

	/**
	 * Follows estaAsociadoCon from a flag individual to its scenario's URI.
	 */
	private String asociado(OntModel model, String bandera)
	{
		return model.getResource(IND + bandera)
			.getPropertyResourceValue(model.createProperty("http://purl.org/ontology/onFraud#estaAsociadoCon")).getURI();
	}

	@Test
	public void anotarContratosSenalaLaPrimeraColumnaYNoLosContratosSinColumna() throws IOException
	{
		OntModel model = manager.anotarContratos(new String[][] {{"contratoA", "-", "-"}});
		assertEquals(List.of(IND + "OutliersContratosUnicos"), banderas(model, "contratoA"));
		assertEquals(IND + "EscenarioGenerico", asociado(model, "OutliersContratosUnicos"));
		// contratoE appears in no column, so it must get no flag.
		assertEquals(List.of(), banderas(model, "contratoE"));
	}

	@Test
	public void segundaYTerceraColumnaSeAsocianConCorrupcionYConflictoDeInteres() throws IOException
	{
		OntModel model = manager.anotarContratos(new String[][] {{"-", "contratoB", "contratoC"}});
		assertEquals(List.of(IND + "ContratosCercanosUmbral"), banderas(model, "contratoB"));
		assertEquals(IND + "EscenarioDeCorrupcion", asociado(model, "ContratosCercanosUmbral"));
		assertEquals(List.of(IND + "AgregacionContratos"), banderas(model, "contratoC"));
		assertEquals(IND + "ContratacionAmigos", asociado(model, "AgregacionContratos"));
	}

	/**
	 * contratoB is in column three of the first row and column two of the second, yet only the
	 * column-two flag is expected.
	 */
	@Test
	public void laPrimeraColumnaQueListaUnContratoGana() throws IOException
	{
		OntModel model = manager.anotarContratos(new String[][] {{"contratoA", "contratoA", "contratoB"}, {"-", "contratoB", "-"}});
		assertEquals(List.of(IND + "OutliersContratosUnicos"), banderas(model, "contratoA"));
		assertEquals(List.of(IND + "ContratosCercanosUmbral"), banderas(model, "contratoB"));
	}

	@Test
	public void expedientesVaciosNoSenalanNadaYDanSoloLaCabecera() throws IOException
	{
		OntModel model = manager.anotarContratos(new String[0][]);
		assertFalse(model.listStatements(null, model.createProperty(SENALA), (RDFNode) null).hasNext());
		// Splitting on an optional carriage return accepts both CRLF and LF line endings.
		assertArrayEquals(new String[] {CABECERA}, manager.devolverConsultaFraude(model).split("\r?\n"));
	}

	@Test
	public void devolverConsultaFraudeDaUnaFilaPorContratoSenalado() throws IOException
	{
		OntModel model = manager.anotarContratos(new String[][] {{"contratoA", "-", "-"}});
		// The expected row holds the contract URI, description, identifier, authority, value with
		// two decimals, flag and scenario, taken from example/contratos.ttl.
		assertArrayEquals(new String[] {CABECERA, OnFraudManager.ns + "contratoA,Pavimentacion de calles,B22222222,"
				+ "Ayuntamiento de Teruel,12000.00," + IND + "OutliersContratosUnicos," + IND + "EscenarioGenerico"},
			manager.devolverConsultaFraude(model).split("\r?\n"));
	}

	@Test
	public void lasFilasVanPorIdentificadorYSinLosContratosIncompletos() throws IOException
	{
		// contratoD is flagged in column two, yet no row is expected for it.
		OntModel model = manager.anotarContratos(new String[][] {{"contratoA", "contratoD", "contratoC"}, {"contratoB", "-", "-"}});
		List<String> contratos = new ArrayList<String>();
		// Keeps only the first field, which assumes contract URIs contain no comma.
		for (String fila : manager.devolverConsultaFraude(model).split("\r?\n"))
			contratos.add(fila.split(",")[0]);
		assertEquals(List.of("contract", OnFraudManager.ns + "contratoB", OnFraudManager.ns + "contratoA",
			OnFraudManager.ns + "contratoC"), contratos);
	}

	@Test
	public void anotarDevuelveElCsvDeLosContratosSenalados() throws IOException
	{
		String[] filas = manager.anotar(new String[][] {{"-", "-", "contratoC"}}).split("\r?\n");
		assertEquals(2, filas.length);
		assertTrue(filas[1].startsWith(OnFraudManager.ns + "contratoC,Suministro de ordenadores,C33333333,"));
	}

	@Test
	public void anotarEncuentraConfigPropertiesEnUnaRutaConEspacios() throws Exception
	{
		// newFolder builds "dir con espacios/classes/ralroren", and getParent returns the classes
		// folder.
		Path clases = carpeta.newFolder("dir con espacios", "classes", "ralroren").toPath().getParent();
		// Needs target/classes to exist, so the main code must already be compiled.
		Files.copy(Path.of("target/classes/ralroren/OnFraudManager.class"), clases.resolve("ralroren/OnFraudManager.class"));
		// Writes config.properties in "dir con espacios", beside the classes folder, pointing to
		// the absolute path of the sample data.
		Files.writeString(clases.resolveSibling("config.properties"), "rutacontratos=" + new File("example/contratos.ttl").getAbsolutePath());
		ClassLoader cargador = new URLClassLoader(new URL[] {clases.toUri().toURL()}, getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String nombre, boolean resolver) throws ClassNotFoundException
			{
				// Child-first only for OnFraudManager, so it comes from the copied file while
				// every other class is delegated to the parent.
				return nombre.equals(OnFraudManager.class.getName()) ? findClass(nombre) : super.loadClass(nombre, resolver);
			}
		};
		// Reflection is used because this Class differs from the test's own OnFraudManager type,
		// so a cast would fail.
		Object gestor = cargador.loadClass(OnFraudManager.class.getName()).getConstructor().newInstance();
		// The (Object) cast passes the array as one argument instead of spreading it as varargs.
		String csv = (String) gestor.getClass().getMethod("anotar", String[][].class).invoke(gestor, (Object) new String[][] {{"contratoA", "-", "-"}});
		assertTrue(csv.contains(OnFraudManager.ns + "contratoA,"));
	}
}
