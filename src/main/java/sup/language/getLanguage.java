package sup.language;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.InvalidXPathException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class getLanguage extends HttpServlet {
    
    private ArrayList varNames=null;
    private ArrayList varValues=null;
    private String returnString="";
	
    private URL url=null;
    
    
	public void init(ServletConfig config) throws ServletException{
		super.init(config);
		System.out.println("Start getLanguage Servlet");
	}
	public void destroy(){
		System.out.println("Servlet zerstört");
	}
	
	/** Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
	 * @param request servlet request
	 * @param response servlet response
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		PrintWriter out = response.getWriter();
		// Je Anfrage eigene Werte, damit gleichzeitige Anfragen sich nicht überschreiben
		Document doc=null;
		String requestedLanguage, requestedStep;
		
		
		// Datei öffnen
		try {
			// Pfad bleibt in der Anwendung: kein "..", '%' bleibt wörtlich
			String file=request.getParameter("file");
			if (file==null || file.contains("..")) throw new MalformedURLException(file);
			URL url = new URL("http", request.getLocalAddr(), request.getLocalPort(), request.getContextPath() + file.replace("%", "%25"));
			doc = parseDoc(url);
		}
		catch (DocumentException e) {
			System.out.println("Das eingelesene Dokument ist ungültig: " + e.getMessage());
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		catch (MalformedURLException e) {
			System.out.println("Fehler beim Lesen der Datei: " + e.getMessage());
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		
		// Parameter dekodieren
		requestedStep=request.getParameter("step");
		if (requestedStep==null) requestedStep="1";
		
		requestedLanguage=request.getParameter("lang");
		if (requestedLanguage==null) requestedLanguage="de";
		
		
		// Parsen der Parameter abgeschlossen. Jetzt Deklariertes ausführen
		synchronized ( this ) {
			
			// XPath-Ausdrücke erzeugen (Apostrophe entfernt, damit sie das Literal nicht verlassen)
			String xPathName="//STEP[@id='" + requestedStep.replace("'", "") + "']/VAR[LANG[@id='" + requestedLanguage.replace("'", "") + "']]/@id";
			String xPathValue="//STEP[@id='" + requestedStep.replace("'", "") + "']/VAR/LANG[@id='" + requestedLanguage.replace("'", "") + "']";
			
			varNames=selectXPath(doc,xPathName);
			varValues=selectXPath(doc,xPathValue);
			
			returnString="startedLoading=1";
			for (int i=0;i<varNames.size();i++) {
				returnString=returnString + "&" + URLEncoder.encode((String)(varNames.get(i))) + "=" + URLEncoder.encode((String)(varValues.get(i)));
			}
			
			returnString=returnString + "&finishedLoading=1";
			
			out.print(returnString);
			out.close();
		}
		
	}
	
	
	/**
	 * Liest das Dokument unter der übergebenen URL ein, ohne externe Entitäten aufzulösen.
	 * @param url Adresse des Dokuments
	 * @return das eingelesene Dokument
	 */
	public Document parseDoc(URL url)  throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}
		
		return reader.read(url);
	}
	
	public ArrayList selectXPath(Document doc, String XPath) throws InvalidXPathException {
		
		ArrayList ergebnisListe = new ArrayList();
		
		//==== Bereiche Selektionieren und Wert ausgeben
		List list=doc.selectNodes(XPath);
		if (list.size() == 0) {
			System.out.println("Kein Knoten gefunden [" + XPath + "]");
		}
		for (int i=0;i<list.size();i++) {
			Node node = (Node) list.get(i);
			if (node instanceof Node ) {
				ergebnisListe.add(node.valueOf("."));
			}
		}
		return (ergebnisListe);
	}
	
	
	
	// <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + symbol on the left to edit the code.">
	/** Handles the HTTP <code>GET</code> method.
	 * @param request servlet request
	 * @param response servlet response
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		processRequest(request, response);
	}
	
	/** Handles the HTTP <code>POST</code> method.
	 * @param request servlet request
	 * @param response servlet response
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		processRequest(request, response);
	}
	
	/** Returns a short description of the servlet.
	 */
	public String getServletInfo() {
		return "Short description";
	}
	// </editor-fold>
}
