/*
 * Copies staged SQL files and database routine definitions into folders next to the running code.
 * The static initializer finds that folder once. main then asks git for staged .sql paths through
 * execute and getStaging, and concatenates them with mergeFiles into temp/sqltemp.sql. Finally it
 * has Driver read every routine and writes each definition to its own file under sp. Every output
 * path is built from the shared static path, so the initializer must finish first.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class App {
	
	public static URL location;
	public static URI uri ;
	public static File jarFile;
	public static String path;
	public static String pathSp ="sp";
	public static String pathTemp ="temp";
	
	// Resuelve la carpeta donde se encuentra el ejecutable
	static {
    	try
    	{
        location = App.class.getProtectionDomain().getCodeSource().getLocation();
        uri = location.toURI();
        if (!"file".equals(uri.getScheme())) {
            throw new IllegalStateException("No se pudo obtener ruta jerárquica desde: " + uri);
        }
        jarFile = new File(uri);
        path = jarFile.getParent();
    	}
    	catch (URISyntaxException e) {
            System.err.println("Error de URI: " + e.getMessage());
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
    public static void main(String[] args) {
    	
    	System.out.println("Ruta del ejecutable: " + path);
    	
    	
    	List<String> listaStag= getStaging();
    	if(listaStag.isEmpty())
    		System.out.println("No hay archivos en staging.");
    	else
    		mergeFiles(pathTemp,listaStag);
    	
    	Driver drive = new Driver();
    	
    	List<HashMap> lista= drive.BuscarSps();
 
    	File carpetaSp = new File(path,pathSp);
    	if(!carpetaSp.exists()) {
            carpetaSp.mkdir();
    	}
    	for(HashMap procedimiento:lista) {
    		// The name carries schema, routine and argument types, e.g. public.suma(integer,
    		// integer).sql, so overloads get separate files; a file from an earlier run is
    		// overwritten.
    		String archivo = procedimiento.get("nombre_procedimiento_con_parametros") + ".sql";
    		try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(carpetaSp, archivo)))) {
    			writer.write((String) procedimiento.get("codigo_definicion"));
    			System.out.println("Guardado: " + archivo);
    		} catch (IOException e) {
    			System.err.println("Error al escribir archivo: " + archivo);
    		}
    	}
    }
    
    
    /**
     * The output is truncated on each call. Each path is resolved against path and copied line by
     * line, then followed by a line holding ";" and a blank line, so a file containing "select 1"
     * yields "select 1", ";", "". Missing or unreadable files are reported and skipped, and the
     * file is returned even when writing failed.
     */
    public static File mergeFiles(String ruta,List<String> archivos) {
    	File carpetaDestino = new File(path,ruta);
    	if(!carpetaDestino.exists()) {
            carpetaDestino.mkdir();
    	}
    	
		File outputFile = new File(carpetaDestino, "sqltemp.sql");

        
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
            for (String archivo : archivos) {
                File file = new File(path,archivo);

                // Validar existencia
                if (!file.exists() || !file.isFile()) {
                    System.err.println("Archivo no encontrado: " + archivo);
                    continue;
                }
                
                
                try(BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        writer.write(line);
                        writer.newLine();
                    }
                    writer.write(";");
                    writer.newLine();
                    writer.newLine(); // EOL al final
                    System.out.println("Añadido: " + archivo);
                } catch (IOException e) {
                    System.err.println("Error al leer archivo: " + archivo);

                }
            }

            System.out.println("\nArchivo generado: " + outputFile.getAbsolutePath());

        } catch (IOException e) {
            System.err.println("Error al escribir archivo de salida: " + e.getMessage());
        }
        return outputFile;
    }
    
    
    public static BufferedReader execute(String comando)throws Exception{
    	File currentDir = new File(path);
    	// Splitting on single spaces means no argument can contain a space or rely on quoting.
    	String[] command =comando.split(" ");
    	Process pro = Runtime.getRuntime().exec(command,null,currentDir);
    	BufferedReader reader = new BufferedReader(new InputStreamReader(pro.getInputStream()));
    	return reader;
    }
    
    public static List<String> getStaging()
    {
    	String line;
    	List<String> listaStag =new ArrayList<>();	 
    		// Only paths ending in .sql, in any letter case, are kept; on any failure the entries
    		// gathered so far are returned.
    		try (BufferedReader reader = execute("git diff --name-only --cached")) {
    			
    			while ((line = reader.readLine()) != null) {
                    if (line.toLowerCase().endsWith(".sql")) {
                        listaStag.add(line);
                    }
                }
    		} catch (Exception e) {
    				e.printStackTrace();
    	
    		}
    	return listaStag;
    }
}
