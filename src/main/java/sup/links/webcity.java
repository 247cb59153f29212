package sup.links;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class webcity extends HttpServlet {
    
    private ArrayList varNames=null;
    private ArrayList varValues=null;
    private String returnString="";
    
    private URL url=null;
    
    public void init(ServletConfig config) throws ServletException{
        super.init(config);
        System.out.println("WebCity Servlet gestartet.");
    }
    
    public void destroy(){
        System.out.println("Servlet zerstört");
    }
    
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        PrintWriter out = response.getWriter();
        // Je Anfrage eigene Werte, damit gleichzeitige Anfragen sich nicht überschreiben
        Document doc=null;
        String requestedLanguage, requestedStep;
        
        //==== Datei öffnen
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
        
        
        //==== Parameter dekodieren
        requestedStep=request.getParameter("step");
        if (requestedStep==null) requestedStep="1";
        
        requestedLanguage=request.getParameter("lang");
        if (requestedLanguage==null) requestedLanguage="de";
        
        
        //==== Parsen der Parameter abgeschlossen. Jetzt Deklariertes ausführen
        synchronized ( this ) {
            // VAR-Elemente unter der Wurzel durchwandern und Einträge hinzufügen
            Element root=doc.getRootElement();
            
            returnString="startedLoading=1";
            
            for (Iterator i=root.elementIterator("VAR");i.hasNext();) {
                Node var=(Node)i.next();
                
                String name=var.valueOf("@id");
                String value=var.valueOf("LANG[@id='" + requestedLanguage.replace("'", "") + "']");
                String link=var.valueOf("LINK");
                
                returnString=returnString + "&" + URLEncoder.encode(name) + "=" + URLEncoder.encode(value);
                if (link!=null && link.length()>0) returnString=returnString + "&" + URLEncoder.encode(name) + "_url=" + URLEncoder.encode(link);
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
