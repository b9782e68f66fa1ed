package com.brivirex.linkit.example;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import com.brivirex.linkit.service.AnalysingBean;
import com.brivirex.linkit.service.Config;
import com.brivirex.linkit.service.FileService;
import com.brivirex.linkit.service.HttpService;
import com.brivirex.linkit.service.OTAError;

/**
 * Exemple : met en file d'attente les fichiers OTA donnés, les envoie tous à
 * la plate forme Link iT et affiche le résultat de chacun.
 * <p>
 * Usage : SendExample url login pwd fichier.xml...
 * </p>
 */
public class SendExample {

	public static void main(String[] args) throws Exception {
		Config.url = args[0];
		Config.login = args[1];
		Config.pwd = args[2];
		Config.fromPartyid = "hotel-1";
		Config.toPartyid = "platform";
		Config.CPAID = "cpa-example";
		Config.sendDir = "exchange/send";
		Config.sentDir = "exchange/sent";
		Config.processingDir = "exchange/processing";
		Config.errorDir = "exchange/error";
		Config.responseDir = "exchange/response";

		FileService fileService = new FileService();
		HttpService httpService = new HttpService();
		// Mise en file d'attente, sous le type de l'élément racine.
		for (int i = 3; i < args.length; i++) {
			String xml = fileService.convertStreamToString(new FileInputStream(args[i]));
			String type = httpService.convertXMLContentToDocument(xml).getDocumentElement().getNodeName();
			fileService.createNewMessageToSend(type, Config.CPAID, xml);
		}

		// Envoi, un résultat par fichier dans l'ordre de la file.
		File[] files = fileService.getFilesToSend();
		List results = fileService.sendingAllMessage(false, false);
		for (int i = 0; i < results.size(); i++) {
			AnalysingBean bean = (AnalysingBean) results.get(i);
			System.out.println(files[i].getName());
			System.out.println("  success: " + bean.isSuccess());
			for (OTAError error : bean.getErrors()) {
				System.out.println("  error: type " + error.getType() + ", code " + error.getCode() + ": "
						+ error.getMessage());
			}
			for (String warning : bean.getWarnings()) {
				System.out.println("  warning: " + warning);
			}
			System.out.println("  reply: " + new File(Config.responseDir, files[i].getName()).getPath());
		}
	}
}
