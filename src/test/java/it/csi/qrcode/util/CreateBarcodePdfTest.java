/*
 * Tests CreateBarcodePdf against a live database that all tests share through the static
 * connection. Before each test, init is invoked by reflection to open that connection, both SQL
 * scripts are run and committed, and after each test the connection is closed. The tests cover
 * three things: code images are stored once per type as GIFs, the QR and matrix payloads come out
 * as expected, and deleted codes can be stored again. They also check that main and creacedola
 * write a PDF only when codes exist.
 */
package it.csi.qrcode.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the PostgreSQL of db.properties (env local): loads schema.sql and the practices of
 * pratica.sql before each test.
 */
class CreateBarcodePdfTest {

	/**
	 * PRATICA yields a QR payload and both stored codes. SENZA_POSIZIONE yields no QR payload and
	 * so gets no stored codes.
	 */
	static final String PRATICA = "X2042026001";
	static final String SENZA_POSIZIONE = "X2042026002";

	CreateBarcodePdf barcode = new CreateBarcodePdf();

	@TempDir
	Path cartella;

	/** Opens the shared connection as main does, through init. */
	static void connetti() throws Exception {
		// env is set before init is invoked. Passing null to invoke works because init is static,
		// and setAccessible is needed because it is private.
		CreateBarcodePdf.env = "local";
		Method init = CreateBarcodePdf.class.getDeclaredMethod("init");
		init.setAccessible(true);
		init.invoke(null);
	}

	static String leggi(String risorsa) throws IOException {
		return new String(CreateBarcodePdfTest.class.getResourceAsStream(risorsa).readAllBytes(), StandardCharsets.UTF_8);
	}

	@BeforeEach
	void prepara() throws Exception {
		connetti();
		try (Statement stmt = CreateBarcodePdf.con.createStatement()) {
			stmt.execute(leggi("/schema.sql"));
			stmt.execute(leggi("/pratica.sql"));
		}
		// The fixture is committed so that it is still there after the tests that close and reopen
		// the connection.
		CreateBarcodePdf.con.commit();
	}

	@AfterEach
	void chiudi() {
		barcode.closeConnection();
	}

	@Test
	void scrivirecordStoresOneGifPerTypeOnce() throws Exception {
		barcode.scrivirecord(PRATICA, cartella.toString());
		// The second call checks that writing again adds no second row for either type.
		barcode.scrivirecord(PRATICA, cartella.toString());
		assertEquals(1, barcode.verificarecord(PRATICA, "QR"));
		assertEquals(1, barcode.verificarecord(PRATICA, "MT"));
		try (PreparedStatement stmt = CreateBarcodePdf.con.prepareStatement("select immagine from gpa_t_code_pratica where numeropratica = ?")) {
			stmt.setString(1, PRATICA);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				// The first four bytes of each image must be the GIF signature.
				assertEquals("GIF8", new String(rs.getBytes(1), 0, 4, StandardCharsets.US_ASCII));
			}
		}
	}

	@Test
	void recuperadatiqrcodeGivesPagoPaPayloadOrNullWithoutPendingPosition() throws Exception {
		assertEquals("PAGOPA|002|301234567890123456|01995120019|1250", barcode.recuperadatiqrcode(PRATICA));
		assertNull(barcode.recuperadatiqrcode(SENZA_POSIZIONE));
		// Without a QR payload, scrivirecord stores neither the QR nor the MT code.
		barcode.scrivirecord(SENZA_POSIZIONE, cartella.toString());
		assertEquals(0, barcode.verificarecord(SENZA_POSIZIONE, "QR"));
		assertEquals(0, barcode.verificarecord(SENZA_POSIZIONE, "MT"));
	}

	@Test
	void recuperadatimatrixHasFixedLayout() throws Exception {
		// The payload is built from fixed-width fields. For example, "MARIOROSSI" gets 30 trailing
		// spaces to fill 40 columns, the description is left-aligned in 110 columns and "A" is
		// right-aligned in 13.
		String atteso = "codfase=NBPA;18301234567890123456" + "12000012345678" + "100000001250" + "38961P1" + "01995120019"
				+ "RSSMRA80A01L219X" + String.format("%-40s", "MARIOROSSI")
				+ String.format("%-110s", "PRESTAZIONE SPECIALISTICA PER NUOTO") + String.format("%13s", "A");
		assertEquals(atteso, barcode.recuperadatimatrix(PRATICA));
	}

	@Test
	void verificarecorddeleteCountsAndCommitsTheDelete() throws Exception {
		barcode.scrivirecord(PRATICA, cartella.toString());
		assertEquals(1, barcode.verificarecorddelete(PRATICA, "QR"));
		// Reconnecting proves the delete was committed and not only seen by the open transaction.
		// The write that follows shows a deleted code can be stored again.
		barcode.closeConnection();
		connetti();
		assertEquals(0, barcode.verificarecord(PRATICA, "QR"));
		barcode.scrivirecord(PRATICA, cartella.toString());
		assertEquals(1, barcode.verificarecord(PRATICA, "QR"));
	}

	static void assertPdf(File pdf) throws IOException {
		byte[] contenuto = Files.readAllBytes(pdf.toPath());
		assertEquals("%PDF", new String(contenuto, 0, 4, StandardCharsets.US_ASCII));
		// More than 1000 bytes means the file holds more than a bare header.
		assertTrue(contenuto.length > 1000);
	}

	@Test
	void mainStoresTheCodesAndLeavesThePdfInTheWorkingFolder() throws Exception {
		CreateBarcodePdf.main(PRATICA, "Via Roma 1", "ASL TO", "Piemonte", cartella.toString(), "u1", "s1", "local");
		// The PDF is named after the user, session and practice, joined by hyphens.
		assertPdf(cartella.resolve("u1-s1-" + PRATICA + ".pdf").toFile());
		// The shared connection is reopened before the codes stored by main are queried.
		connetti();
		assertEquals(1, barcode.verificarecord(PRATICA, "QR"));
		assertEquals(1, barcode.verificarecord(PRATICA, "MT"));
	}

	@Test
	void creacedolaGivesPdfOnlyForStoredCodes() throws Exception {
		barcode.scrivirecord(PRATICA, cartella.toString());
		assertPdf(CreateBarcodePdf.creacedola(PRATICA, "Via Roma 1", "ASL TO", "Piemonte", cartella.toString(), "u1", "s1"));
		// A practice with no stored codes gives null instead of a file.
		assertNull(CreateBarcodePdf.creacedola(SENZA_POSIZIONE, "Via Roma 1", "ASL TO", "Piemonte", cartella.toString(), "u1", "s1"));
	}

	@Test
	void getConnectionFailsForUnknownEnv() {
		SQLException e = assertThrows(SQLException.class, () -> DBConnectionManager.getConnection("sconosciuto"));
		assertTrue(e.getMessage().contains("sconosciuto"));
	}
}
