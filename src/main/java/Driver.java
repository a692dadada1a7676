/*
 * Reads the definition of every user routine from a PostgreSQL database. The constructor opens a
 * connection from environment settings and keeps one Statement. BuscarSps then runs a catalog
 * query on that Statement and turns each row into a map, so construction must succeed before any
 * lookup.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Opens a connection on construction; on failure throws IllegalStateException with the cause.
 */
public class Driver {
    /**
     * Each setting comes from its environment variable, with a built-in fallback when the variable
     * is unset.
     */
    String url = System.getenv().getOrDefault("DB_URL", "jdbc:postgresql://203.0.113.9:5432/APP_BETA");
    String username = System.getenv().getOrDefault("DB_USER", "postgres");
    String password=System.getenv().getOrDefault("DB_PASSWORD", "<DB_PASSWORD>");
    /**
     * Created once in the constructor and reused by every BuscarSps call.
     */
    Statement statement;
    
    public Driver()
    {
    	try 
    	{
    		Connection db=DriverManager.getConnection(url,username,password);
    		statement = db.createStatement();
    		
    	}catch(SQLException e) 
    	{
    		throw new IllegalStateException("No se pudo conectar a la base de datos", e);
    	}

    }
    
    /**
     * Returns one map per routine, keyed by column name, holding the qualified signature and its
     * full definition; throws IllegalStateException with the cause when the query fails.
     */
    public List<HashMap> BuscarSps()
    {
    	Set<Object> nombresUnicos = new HashSet<>();
    	List<Object> nombres = new ArrayList<>();
    	// Joins each routine with its schema and language, drops the system schemas and keeps only
    	// four procedural languages. Rows are ordered by schema, then name, through the row
    	// comparison. COALESCE turns a null argument list into an empty one, so a routine without
    	// arguments becomes e.g. public.f().
    	String consulta ="""
    			SELECT\s
    			    n.nspname || '.' || p.proname || '(' ||\s
    			    COALESCE(pg_get_function_identity_arguments(p.oid), '') || ')' AS nombre_procedimiento_con_parametros,
    			    pg_get_functiondef(p.oid) AS codigo_definicion
    			FROM\s
    			    pg_proc p
    			JOIN\s
    			    pg_namespace n ON p.pronamespace = n.oid
    			JOIN\s
    			    pg_language l ON p.prolang = l.oid
    			WHERE \s
    			    n.nspname NOT IN ('pg_catalog', 'information_schema')\s
    			    AND l.lanname IN ('plpgsql', 'sql', 'plpythonu', 'plperl')
    			ORDER BY (n.nspname,p.proname);""";
    	
    	List<HashMap> lista = new ArrayList<>();
    	try (ResultSet rs =statement.executeQuery(consulta))
    	{
    		ResultSetMetaData rsMd = rs.getMetaData();
    		System.out.println(rs.getFetchSize());  		
    		while(rs.next()) 
    		{
    			HashMap hash = new HashMap<>();
    			int n = rsMd.getColumnCount();
	    		for(int i=1;i<=n;i++)
	    		{
	    			// Keys are the query's column aliases, which is how main finds
	    			// nombre_procedimiento_con_parametros and codigo_definicion.
	    			hash.put(rsMd.getColumnName(i), rs.getObject(i));
	    			if(rsMd.getColumnName(i).equals("nombre_procedimiento_con_parametros"))
	    				nombresUnicos.add(rs.getObject(i));
	    		}
	    		lista.add(hash);
    		}
    		for(HashMap hashMap : lista) {
    			nombres.add(hashMap.get("nombre_procedimiento_con_parametros"));
    		}
    		
    		
    		System.out.println(nombresUnicos.size()+"  "+nombres.size()+" "+lista.size());
    		nombresUnicos.removeAll(nombres);
    		System.out.println(nombresUnicos);
    		return lista;
    	}
    	catch(SQLException e) 
    	{
    		throw new IllegalStateException("Falla al leer los procedimientos", e);
    	}
    }

}
