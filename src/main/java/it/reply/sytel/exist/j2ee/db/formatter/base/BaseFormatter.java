package it.reply.sytel.exist.j2ee.db.formatter.base;

import it.reply.sytel.exist.config.Configurable;
import it.reply.sytel.exist.j2ee.db.EBDBException;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Interfaccia che rappresenta un generico formatter in grado di leggere
 * e restituire il valore di un parametro di una funzione di accesso, di tipo IN-OUT
 * contenuto in un &quot;Callable Statement&quot; o di una colonna contenuta in un
 * &quot;Result Set&quot;
 * 
 *
 */
public interface BaseFormatter extends Configurable
{
    /*******************************************************************
     *
     * Restituisce il valore di un parametro di una funzione di accesso al db
     * di tipo IN-OUT contenuto in un Callable Statement dato il tipo di formato
     *
     * @param callStmt: callable statement contenente il parametro
     * @param type: tipo di dato del parametro
     *
     * @return Object: rappresentante il parametro del Callable Statement
     *
     * @exception EBDBException
     *
     *******************************************************************/
    Object getValue(Statement callStmt, String type)
    throws EBDBException;
    
    /*******************************************************************
     *
     * Restituisce il valore di una colonna di un result set
     * dato il tipo di formato
     *
     * @param callStmt: statement da cui proviene il result set
     * @param type: tipo di dato del parametro
     * @param rs: result set contenente la colonna
     *
     * @return Object: array di Object contenente le colonne della 
     * riga indicata.
     * 
     * @exception EBDBException
     *
     *******************************************************************/
    Object getValue(Statement callStmt, String type, ResultSet rs)
    throws EBDBException;
    
    /***
     * indica se il result set è risultato vuoto
     * @return la variabile isRsEmpty
     */
    boolean isRsEmpty();

    
}
