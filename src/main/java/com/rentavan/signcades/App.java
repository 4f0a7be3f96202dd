package com.rentavan.signcades;

import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESService;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.MSCAPISignatureToken;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class App {
	
    public static void main( String[] args) throws DSSException, IOException {
		
		//definovanie parametrov
		Options options = new Options();

		Option id = new Option("c", "certificate-id", true, "certificate id for signing");
		id.setRequired(false);
		options.addOption(id);

		Option input = new Option("i", "input", true, "list of files to sign");
		input.setRequired(false);
		// Lets one -i take several paths, e.g. "-i a.pdf b.pdf".
		input.setArgs(Option.UNLIMITED_VALUES);
		options.addOption(input);

		CommandLineParser parser = new DefaultParser();
		HelpFormatter formatter = new HelpFormatter();
		CommandLine cmd = null;

		try {
			cmd = parser.parse(options, args);
		} catch (ParseException e) {
			System.out.println(e.getMessage());
			formatter.printHelp("signCades", options);
			// Exiting here keeps cmd from being used while still null.
			System.exit(1);
		}

		//Parsovanie parametrov s foramtovanim a výpis zstavenej konfigurácie
		String idString = cmd.getOptionValue("certificate-id", "0");
		BigInteger certID = BigInteger.ZERO;
		// ID obsahujúce písmená sa berie ako hexadecimálne, inak ako desiatkové
		if ( idString.matches(".*[a-zA-Z].*") ){
			// Any letter switches to base 16, so "1a" gives 26 while "10" stays ten; a hex ID made
			// only of digits is read as decimal, and a letter beyond f throws
			// NumberFormatException.
			certID = new BigInteger(idString,16);
		} else {
			certID = new BigInteger(idString,10);
		}
		String[] inputFiles = cmd.getOptionValues("input");
		String inputFilesString = Arrays.toString(inputFiles);

		System.out.println(certID);
		System.out.println(inputFilesString);

		makeCadesSignature(certID, inputFiles);

	}

	
	/**
	 * Signs each input file as enveloping CAdES baseline-B with SHA-256; the token is closed only
	 * after all files are processed.
	 */
	public static void makeCadesSignature(BigInteger certID, String[] inputFiles) throws DSSException, IOException{
		if (inputFiles == null) return;
		// Načitanie preferovaného certifikátu z tokenu
		try (MSCAPISignatureToken token = new MSCAPISignatureToken()) {
			List<DSSPrivateKeyEntry> keys = token.getKeys();
			// Falls back to the first key when no certificate serial number matches certID; an
			// empty key list makes get(0) throw.
			DSSPrivateKeyEntry privateKey = keys.get(0);
			//Hľadanie spravného klúču v tokene
			for (DSSPrivateKeyEntry key : keys) {
				// print the certificate serial number
				System.out.println("Comparing " + key.getCertificate().getCertificate().getSerialNumber() + " With " + certID) ;
				System.out.println("Equal?  " + key.getCertificate().getCertificate().getSerialNumber().compareTo(certID));
				// select the key if the serial number matches
				if (key.getCertificate().getCertificate().getSerialNumber().compareTo(certID) == 0) {
					System.out.println("Found matching Cert!");
					// With duplicate serial numbers the last matching key wins.
					privateKey = key;
				}
			}

			// definovanie parametrov budúceho podpisu
			CAdESSignatureParameters parameters = new CAdESSignatureParameters();
	
			// kľúč (certifikát) sa stane podpísateľom
			parameters.setSigningCertificate(privateKey.getCertificate());	 
			// reťaz certifikátov
			parameters.setCertificateChain(privateKey.getCertificateChain());
			// použitie úrovne baseline-B
			parameters.setSignatureLevel(SignatureLevel.CAdES_BASELINE_B);
			// definovanie typu podpisu - ENVELOPING
			parameters.setSignaturePackaging(SignaturePackaging.ENVELOPING);
			// definovanie použitého digestu
			parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
			// Pomocná trieda pre funkciu overenie/verifikácie postavená na DSS knižnici
			CommonCertificateVerifier verifier = new CommonCertificateVerifier();
			// Obaľovacia trieda - vysoký level API podpora CAdES formátu
			CAdESService service = new CAdESService(verifier);

			//ZAdefinovaný cyklus pre podpis viacerých súborúv pri volaní programu
			for (String filename : inputFiles) {

				File file = new File(filename);

				// Paths that are not regular files, such as directories or missing paths, are
				// skipped without any message.
				if ( file.isFile() ) {
					
					// The same parameters object feeds getDataToSign, sign and signDocument, so
					// the token signs exactly the bytes the service built and uses the digest set
					// above. The result is saved under the input name plus ".sig", e.g. "a.pdf"
					// becomes "a.pdf.sig".
					FileDocument fileToSign = new FileDocument(filename);
					// Postup prvej časti podpisu - vykonaný samtotnou aplikáciou
					// Dáta, ktoré sa budú podpisovať tokenom
					ToBeSigned dataToSign = service.getDataToSign(fileToSign, parameters);
					// Hodnota podpisu vytvorená tokenom
					SignatureValue signatureValue = token.sign(dataToSign, parameters.getDigestAlgorithm(), privateKey);
					// Vytvorenie podpísaného dokumentu
					DSSDocument signedDocument = service.signDocument(fileToSign, parameters, signatureValue);
					// Zápis výsledného podpisu do súboru
					signedDocument.save(filename+".sig");
					
					System.out.println( privateKey.getCertificate().getCertificate().getSubjectDN() + " podpisal " + filename+".sig" );
				}
			}

		} 
	
	}

}
