/*
 * Command-line tool that, for one case number, builds a QR code and a Data Matrix barcode from
 * payment data read from the database. Each barcode is stored as a GIF blob in GPA_T_CODE_PRATICA,
 * but only when no row of that kind exists yet. It then fills the "cedola.jrxml" Jasper report
 * over the same connection to produce a PDF. All methods share the static connection con, which
 * init opens with auto-commit off, so each insert or delete persists only through an explicit
 * commit. main runs init, scrivirecord, creacedola and closeConnection in that order.
 */
package it.csi.qrcode.util;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.BarcodeDatamatrix;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.qrcode.EncodeHintType;
import com.itextpdf.text.pdf.qrcode.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimplePdfExporterConfiguration;
import net.sf.jasperreports.export.SimplePdfReportConfiguration;

import org.apache.commons.io.FileUtils;

public class CreateBarcodePdf {
	
	static final String TABLE_NAME = "GPA_T_CODE_PRATICA";
	/**
	 * Shared by the instance methods and the static getReport; it stays null until init runs, so
	 * init must come first.
	 */
	static Connection con = null;
	/**
	 * Passed to DBConnectionManager by init; main sets it from the last argument before calling
	 * init.
	 */
	public static String env;

	/**
	 * Auto-commit is switched off here, which is why scrivirecord and verificarecorddelete call
	 * con.commit themselves.
	 */
	private static void init() throws SQLException, ClassNotFoundException {
		try {
			con = DBConnectionManager.getConnection(env);
			con.setAutoCommit(false);
		} catch (ClassNotFoundException e) {
			throw e;
		}

	}

	/**
	 * Returns how many rows hold the given case and code kind; scrivirecord passes "QR" or "MT"
	 * and treats 0 as "not stored yet". count(*) yields exactly one row, so the loop reads it
	 * once.
	 */
	public int verificarecord(String numeropratica, String tipocode) throws SQLException {

		System.out.println("Cerca pratica \n");
		String inserimento = "SELECT count(*) contapratica FROM GPA_T_CODE_PRATICA where numeropratica = ? and TIPOCODE = ?";
	      PreparedStatement stmt = con.prepareStatement(inserimento);
	      stmt.setString(1, numeropratica);
	      stmt.setString(2, tipocode);
	      int contapratica = 0;
	      ResultSet rs = stmt.executeQuery();
	      
	      while(rs.next()) {
	    	  contapratica = rs.getInt(1);
	      }
	      
	      rs.close();
	      stmt.close();		
		
		System.out.println(contapratica+" \n");
		return contapratica;
	}
	
	/**
	 * Returns the number of deleted rows; the delete is committed at once, as the inserts are.
	 */
	public int verificarecorddelete(String numeropratica, String tipocode) throws SQLException {

		System.out.println("Cancella pratica \n");
		String inserimento = "delete from GPA_T_CODE_PRATICA where numeropratica = ? and TIPOCODE = ?";
	      PreparedStatement stmt = con.prepareStatement(inserimento);
	      stmt.setString(1, numeropratica);
	      stmt.setString(2, tipocode);
	      int contapratica = stmt.executeUpdate();
	      con.commit();
	      stmt.close();	
		System.out.println("cancella pratica "+numeropratica+" \n");
		return contapratica;
	}
	
	
	/**
	 * Builds a pipe-separated string: the fixed prefix 'PAGOPA|002|', then AUXDIGIT joined to
	 * IUV_MODELLO_3 in upper case, then the fiscal code from the matching loghi row, and last the
	 * amount with its decimal dot removed.
	 */
	public String recuperadatiqrcode(String numeropratica) throws SQLException {

		System.out.println("recupera dati \n");
		String inserimento = "select 'PAGOPA|002|'||upper(A.AUXDIGIT||A.IUV_MODELLO_3) ||'|'||i.codfiscale||'|'||";
		inserimento += " replace(to_char(F.IMPORTO_DA_PAGARE,'FM999.009'),'.','') QRCODE";
		inserimento += " from gpa_t_posizione_debitoria a,gpa_t_stato_pratica_gpa f,medspo_t_visita b,";
		inserimento += " gpa_d_tipol_entrata_asl g, medspo_t_loghi i";
		inserimento += " where A.idvisita = B.IDVISITA";
		inserimento += " and A.NUM_PRATICA =?";
		inserimento += " and A.SK_POSIZIONE_DEBITORIA = F.ID_POSIZIONE_DEBITORIA";
		inserimento += " and F.ID_STATO_PRATICA =1";
		inserimento += " and G.SK_TIPOLOGIA_ENTRATA = A.SK_TIPOLOGIA_ENTRATA";
		inserimento += " and i.idsede = 0 AND i.datafinevalidita IS NULL";
		// The second parameter is the case number again, and characters 2 to 4 select the company;
		// for a case number "A123456" the match is codazienda = '123'.
		inserimento += " AND i.codregione= '010' AND i.codazienda = substr(?,2,3)";
		
		PreparedStatement stmt = con.prepareStatement(inserimento);
		  stmt.setString(1, numeropratica);
		  stmt.setString(2, numeropratica);
	      String qrcode = null;
	      ResultSet rs = stmt.executeQuery();
	      
	      // If several rows match, the last one wins; if none match, null is returned and
	      // scrivirecord skips the QR code.
	      while(rs.next()) {
	    	  qrcode = rs.getString(1);
	      }
		
	      rs.close();
		  stmt.close();		
		
		System.out.println(qrcode+" \n");
		return qrcode;
	}

	public String recuperadatimatrix(String numeropratica) throws SQLException {

		System.out.println("recupera dati \n");
		// Builds a fixed-width text. It starts with the prefix, then the upper-cased AUXDIGIT and
		// IUV, and then CCPOSTALE, which is zero-padded or cut to exactly 12 characters.
		String inserimento = "select 'codfase=NBPA;18'||upper(A.AUXDIGIT||A.IUV_MODELLO_3)||'12'||substr(upper(lpad(I.CCPOSTALE,12,'0')),1,12)||'10'||";
		// Amount as 10 zero-padded digits with two decimals and no dot, e.g. 12.5 becomes
		// "0000001250"; the leading space of TO_CHAR is trimmed.
		inserimento += " trim(REPLACE (TO_CHAR (importo_da_pagare,'00000999.99'),'.',''))";
		// LPAD both pads and truncates, so the fiscal code is always 11 characters. The person's
		// name and surname are joined with no space and then cut or space-padded to exactly 40.
		inserimento += " ||'38961P1'||substr(upper(lpad(i.codfiscale,11,'0')),1,11)||upper(c.CODICEFISCALE||rpad(substr(c.NOME||c.COGNOME,1,40),40,' ')";
		// The description field is fixed at 110 characters, and lpad('A',13) closes the text with
		// 12 spaces followed by 'A'.
		inserimento += " ||rpad(substr('Prestazione specialistica per '||TP.DESCRIZIONE,1,110),110,' '))||lpad('A',13) datamatrix";
		inserimento += " from gpa_t_posizione_debitoria a,gpa_t_stato_pratica_gpa f,medspo_t_visita b,";
		inserimento += " gpa_d_tipol_entrata_asl g, medspo_t_loghi i,medspo_t_atleta c,medspo_d_tipisport tp";
		inserimento += " where A.idvisita = B.IDVISITA and TP.IDSPORT = b.IDSPORT and b.IDATLETA = c.IDATLETA";
		inserimento += " and A.NUM_PRATICA =?";
		inserimento += " and A.SK_POSIZIONE_DEBITORIA = F.ID_POSIZIONE_DEBITORIA";
		inserimento += " and F.ID_STATO_PRATICA =1";
		inserimento += " and G.SK_TIPOLOGIA_ENTRATA = A.SK_TIPOLOGIA_ENTRATA";
		inserimento += " and i.idsede = 0 AND i.datafinevalidita IS NULL";
		inserimento += " AND i.codregione= '010' AND i.codazienda = substr(?,2,3)";

		PreparedStatement stmt = con.prepareStatement(inserimento);
		  stmt.setString(1, numeropratica);
		  stmt.setString(2, numeropratica);
	      String matrix = null;
	      ResultSet rs = stmt.executeQuery();
	      
	      // As in recuperadatiqrcode, the last matching row wins and null means no Data Matrix is
	      // produced.
	      while(rs.next()) {
	    	  matrix = rs.getString(1);
	      }
		
	      rs.close();
		  stmt.close();		
		
		System.out.println(matrix+" \n");
		return matrix;
	}
	
	/**
	 * Handles each kind separately: QR, then MT. Each is checked for an existing row, read,
	 * rendered, written as a GIF in pathcore, streamed into the insert, then committed. Since QR
	 * is committed before MT is tried, a failure on MT leaves the QR row in place, and a later run
	 * skips it.
	 */
	public void scrivirecord(String numeropratica, String pathcore) throws SQLException, IOException, DocumentException {

		File file = null;
		
		if(this.verificarecord(numeropratica, "QR")==0) {
			// creo qr code
			String qrcodevalue = this.recuperadatiqrcode(numeropratica);
			if (qrcodevalue != null) {			
				
		      // The 125 by 125 size and the M error-correction level are handed to iText as
		      // encoding hints.
		      Map<EncodeHintType, Object>  hints = new Hashtable<EncodeHintType, Object> ();
		        hints.put(EncodeHintType.ERROR_CORRECTION,
		        		ErrorCorrectionLevel.M);
		        BarcodeQRCode barcodeQRCode = new BarcodeQRCode(qrcodevalue, 125, 125,
		        	        hints);
		        
		        // ImageIO.write needs a RenderedImage, so the AWT image is drawn onto an RGB
		        // BufferedImage first.
		        Image awtImage = barcodeQRCode.createAwtImage(Color.BLACK, Color.WHITE);
		        BufferedImage bImage = new BufferedImage(awtImage.getWidth(null),
		            awtImage.getHeight(null), BufferedImage.TYPE_INT_RGB);
		        bImage.getGraphics().drawImage(awtImage, 0, 0, null);
		        
		        bImage.getGraphics().dispose();
		
		        file = new File(pathcore + File.separator + numeropratica + "qr.gif");
		        
		        ImageIO.write(bImage, "gif", file);
		
		      
		      FileInputStream fis = new FileInputStream(file);
		      String inserimento = "INSERT INTO GPA_T_CODE_PRATICA VALUES (?,?,?)";
		      // Try-with-resources closes the stream and the statement before the finally block
		      // runs, so the file is no longer open when it is deleted.
		      try (fis; PreparedStatement stmt = con.prepareStatement(inserimento)) {
		      stmt.setString(1, numeropratica);
		      // The length is cast to int, which assumes the GIF is under 2 GB; a 125-pixel image
		      // is far below that.
		      stmt.setBinaryStream(2, fis, (int) file.length());
		      stmt.setString(3, "QR");
		      stmt.executeUpdate();

		    
		     
		      } finally {
		      // The gif is only a staging file for the blob, deleted once its bytes are sent or the
		      // insert fails; it is written inside the working folder pathcore.
		      file.delete();
		      }
		      // Reached only if the insert succeeded; an exception from executeUpdate propagates
		      // out and leaves the row uncommitted.
		      con.commit();	
			}
		}	
		
		File filemt = null;
		
		if(this.verificarecord(numeropratica, "MT")==0) {
			// creo datamatrix
			String matrixvalue = this.recuperadatimatrix(numeropratica);
			if (matrixvalue != null) {			
				
				  BarcodeDatamatrix datamatrix = new BarcodeDatamatrix();
				  datamatrix.setOptions(BarcodeDatamatrix.DM_AUTO); //automatically figure best output size
				  datamatrix.setWidth(52);
				  datamatrix.setHeight(52);
			      
			      // iText returns 0 on success; any other result skips the image, the insert and
			      // the commit for MT, without raising an error.
			      int  returnResult = datamatrix.generate(matrixvalue);
			      
			      if (returnResult== 0) {

			      
			        Image awtImage = datamatrix.createAwtImage(Color.BLACK, Color.WHITE);
			        BufferedImage bImage = new BufferedImage(awtImage.getWidth(null),
			            awtImage.getHeight(null), BufferedImage.TYPE_INT_RGB);
			        bImage.getGraphics().drawImage(awtImage, 0, 0, null);
			        
			        bImage.getGraphics().dispose();
			
			        filemt = new File(pathcore + File.separator + numeropratica + "mt.gif");
			        
			        ImageIO.write(bImage, "gif", filemt);
			
			      FileInputStream fismt = new FileInputStream(filemt);
			      String inserimentomt = "INSERT INTO GPA_T_CODE_PRATICA VALUES (?,?,?)";
			      try (fismt; PreparedStatement stmtmt = con.prepareStatement(inserimentomt)) {
			      stmtmt.setString(1, numeropratica);
			      stmtmt.setBinaryStream(2, fismt, (int) filemt.length());
			      stmtmt.setString(3, "MT");
			      stmtmt.executeUpdate();
			     
			      } finally {
			      // Same order as for the QR file: the stream is already closed when the GIF is
			      // removed.
			      filemt.delete();
			      }
			      con.commit();	
			      }
			  	}
			}		

	}


	/**
	 * Expects init to have run; an SQLException on close is only logged.
	 */
	public void closeConnection() {
		try {
			con.close();
		} catch (SQLException e) {
			System.out.println("   Errore eccezione chiusura connessione : errore sql "+e+"\n");
			e.printStackTrace();
		}
	}
	
	/**
	 * Compiles cedola.jrxml from the classpath on every call and fills it with the parameters over
	 * con. It writes one PDF to pdfFileName and exports a second copy into memory, with pages
	 * sized to content and printing as the permission hint. On a JRException or IOException the
	 * trace is printed and whatever bytes were written are returned, possibly none.
	 */
	public static byte[] getReport(Map<String, Object> parameters, String pdfFileName) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		    ClassLoader classloader = Thread.currentThread().getContextClassLoader();
		    InputStream input = classloader.getResourceAsStream("cedola.jrxml");
		JasperReport jasperReport = null;

		// Try-with-resources accepts a null resource, so a missing jrxml does not fail at this
		// line.
		try (input) {
			jasperReport = JasperCompileManager.compileReport(input);
			
			JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, con);
			JasperExportManager.exportReportToPdfFile(jasperPrint, pdfFileName);
			
			JRPdfExporter exporter = new JRPdfExporter();
			exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
			exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(outputStream));
			SimplePdfReportConfiguration reportConfig = new SimplePdfReportConfiguration();
			reportConfig.setSizePageToContent(true);
			reportConfig.setForceLineBreakPolicy(false);
			SimplePdfExporterConfiguration exportConfig = new SimplePdfExporterConfiguration();
			exportConfig.setMetadataAuthor("SISTEMA PIEMONTE");
			exportConfig.setAllowedPermissionsHint("PRINTING");

			// The two calls use different overloads of setConfiguration, one for the report
			// configuration and one for the exporter configuration, so both apply.
			exporter.setConfiguration(reportConfig);
			exporter.setConfiguration(exportConfig);

			exporter.exportReport();

		} catch (JRException | IOException e) {
			e.printStackTrace();
		}
		
		return outputStream.toByteArray();
		
	}
	
	/**
	 * Builds the report parameters from the arguments and gets the PDF bytes. The bytes are copied
	 * into a temporary file, which is returned. The return value is null when the export produced
	 * fewer than 1000 bytes or when the temporary file could not be created.
	 */
	public static File creacedola(String numeropratica, String IndirizzoRes, String Azienda, String Regione, String pathcore, String UserId, String SessionId) throws SQLException {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("P_INDIRIZZO", IndirizzoRes);
		parameters.put("P_AZIENDA", Azienda);
		parameters.put("P_REGIONE", Regione);
		parameters.put("P_PRATICA", numeropratica);
		
		System.out.println(IndirizzoRes+" \n");
		System.out.println(Azienda+" \n");
		System.out.println(Regione+" \n");
		System.out.println(numeropratica+" \n");
		
		// P_INDIRIZZO, P_AZIENDA, P_REGIONE
		byte[] byteArray = getReport(parameters,pathcore + File.separator + UserId + "-" + SessionId + "-" + numeropratica + ".pdf");
		// A failed export returns an empty array, so 0 bytes falls under this threshold and yields
		// null.
		if(byteArray.length < 1000) {
				return null;
		}
		File reportOut = null;
		try {
			// File.createTempFile needs a prefix of at least 3 characters, so a shorter case
			// number throws IllegalArgumentException here.
			reportOut = File.createTempFile(numeropratica, ".pdf");
			FileUtils.writeByteArrayToFile(reportOut, byteArray);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return reportOut;
	}	
	

	/**
	 * Needs at least 8 arguments, otherwise args[7] throws. scrivirecord runs before creacedola,
	 * and the File returned by creacedola is not used, since getReport has already written the PDF
	 * into the working folder.
	 */
	public static void main(String... args) throws IOException, DocumentException, SQLException, ClassNotFoundException {
		// args[0] numero pratica; args[1] indirizzo; args[2] azienda; args[3] regione;
		// args[4] path di lavoro; args[5] user id; args[6] session id; args[7] env
		env = args[7];
		init();
		CreateBarcodePdf barcodePdf = new CreateBarcodePdf();
    	barcodePdf.scrivirecord(args[0], args[4]);
    	creacedola(args[0],args[1],args[2],args[3],args[4],args[5],args[6]);
    	// Reached only when nothing above threw, so the connection is closed only on success.
    	barcodePdf.closeConnection();
	}

}
