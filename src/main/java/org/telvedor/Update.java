package org.telvedor;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Clase de nivel intermedio usada para
 * efectuar actualizaciones en la base de datos.
 * Hereda las funcionalidades para hacer queries
 * de nivel bajo de la clase "Database" y puede
 * utilizar los métodos de ejecución de comandos y diferentes
 * maneras de conectarse a una base de datos.
 */
public class Update extends Database {

    private Query consulta;
    private String baseDatos = "";
    private Statement sentencia;
    private String password = "";
    private DatabaseConnection data;

    /**
     * Permite hacer consultas en la base de datos usada.
     *
     * @param baseDatos Nombre de la base de datos.
     * @param password Contraseña usada para acceder a la base de datos.
     * @param user usuario
     * @param server servidor
     *
     */
    public Update(String baseDatos, String password,String user, String server) {
        this.baseDatos = baseDatos;
        this.password = password;
        data=new DatabaseConnection(1,user, server);
        // consulta is built with the same credentials and is used for the column count and type
        // lookups before each statement is built.
        consulta = new Query(baseDatos, password,user, server);
    }
    /**
     * Permite hacer consultas en la base de datos usada.
     *
     * @param baseDatos Nombre de la base de datos.
     * @param password Contraseña usada para acceder a la base de datos.
     * @param gestor Gestor de base de datos a usar.
     *
     */
    public Update(String baseDatos, String password, int gestor) {
        this.baseDatos = baseDatos;
        this.password = password;
        data=new DatabaseConnection(gestor);
        consulta = new Query(baseDatos, password, gestor);
    }
    /**
     * Permite hacer consultas en la base de datos usada.
     *
     * @param baseDatos Nombre de la base de datos.
     * @param password Contraseña usada para acceder a la base de datos.
     *
     */
    public Update(String baseDatos, String password) {
        this.baseDatos = baseDatos;
        this.password = password;
        data=new DatabaseConnection(1);
        consulta = new Query(baseDatos, password);
    }

    /**
     * Permite hacer consultas en la base de datos usada.
     *
     * @param baseDatos Nombre de la base de datos.
     *
     */
    public Update(String baseDatos) {
        this.baseDatos = baseDatos;
        data=new DatabaseConnection(1);
        consulta = new Query(baseDatos, password);
    }

    /**
     * Borra las filas de una tabla que cumplan las condiciones.
     *
     * @param tabla Nombre de la tabla.
     * @param condiciones Condiciones.
     */
    @Override
    public boolean doDelete(String tabla, String condiciones[]) {
        String DELETE = "DELETE FROM " + tabla + " ";
        String WHERE = "WHERE ";

        for (int i = 0; i < condiciones.length; i++) {
            if (i == condiciones.length - 1) {
                WHERE += condiciones[i] + " ";
            } else {
                WHERE += condiciones[i] + ", ";

            }
        }

        mySqlCommand(DELETE + WHERE);
        return true;
    }

    /**
     * These hold one pending multi-row INSERT. Being static, they are shared by every Update
     * instance, so initInsert, addInsert and finishInsert must run as one sequence for one table.
     */
    private static String forInsert = "";
    private static String forInsertTable = "";
    private static ArrayList<String> forInsertValues = new ArrayList<>();

    /**
     * Inicializador de datos a ingresar.
     *
     * @param tabla Nombre de la tabla.
     */
    public void initInsert(String tabla) {

        // Starting a new list drops any values queued by an earlier insert.
        forInsert = "INSERT INTO " + tabla + " VALUES";
        forInsertTable = tabla;
        forInsertValues = new ArrayList<>();
    }

    /**
     * Finalizador de declaración para insertar datos.
     *
     * @param tabla Nombre de la tabla.
     */
    public void finishInsert(String tabla) {
        // The statement runs only when the table matches initInsert and at least one row group was
        // added. With no rows, forInsert still ends in "VALUES" and nothing is executed.
        if (tabla.equals(forInsertTable)) {
            if (forInsert.endsWith(",")) {
                // Drops the comma that addInsert leaves after each row group, e.g. "INSERT INTO t
                // VALUES (?,3), (?,4)," becomes "... (?,4)".
                forInsert = forInsert.substring(0, forInsert.length() - 1);

                System.out.println(forInsert);
                ejecutarConParametros(forInsert, forInsertValues);
            }
        } else {
            System.out.println("Error al finalizar la inserción.");
        }
    }

    /**
     * Añade datos a la declaración
     *
     * @param values Valores.
     */
    public boolean addInsert(String[] values) throws SQLException {
        forInsert += " (";
        // The number of values must equal the table's column count, as reported by consulta.
        int cantidadColumnas = consulta.numeroColumnas(forInsertTable);

        String tipoDato;

        if (cantidadColumnas == values.length) {

            //INSERT INTO tabla VALUES (elemento1, elemento2);
            for (int i = 0; i < values.length; i++) {
                // Column positions are 1-based, hence i + 1.
                tipoDato = consulta.tipoDato(forInsertTable, i + 1);
                // Text, date and time columns become ? placeholders, with the value queued in
                // forInsertValues in the same order. Other types are written into the SQL as
                // given.
                if (tipoDato.equalsIgnoreCase("varchar") || tipoDato.equalsIgnoreCase("char")
                        || tipoDato.equalsIgnoreCase("text") || tipoDato.equalsIgnoreCase("varchar2")
                        || tipoDato.equalsIgnoreCase("date") || tipoDato.equalsIgnoreCase("time")) {

                    if (i == values.length - 1) {
                        forInsert += "?)";
                    } else {
                        forInsert += "?,";
                    }
                    forInsertValues.add(values[i]);
                } else if (i == values.length - 1) {
                    forInsert += "" + values[i] + ")";
                } else {
                    forInsert += "" + values[i] + ",";
                }
            }
            // Each row group ends with a comma so the next addInsert can append directly.
            // finishInsert removes the last one.
            forInsert += ",";
        } else {
            System.out.println("No coincide la cantidad de elementos a insertar con el número de campos de la tabla " + forInsertTable + ".");
        }

        return true;
    }

    /**
     * Efectúa una insersión a la tabla por consulta directa.
     *
     * @param tabla Nombre de la tabla.
     * @param values Valores.
     * @param onDuplicate Determina si no se quiere hacer nada, un null, o se
     * especifica con que columna se va a comparar.
     */
    public boolean doInsert(String tabla, String[] values, String onDuplicate) throws SQLException {

        String comandoSQL = "INSERT INTO " + tabla + " VALUES (";
        ArrayList<String> parametros = new ArrayList<>();

        // A mismatch between value count and column count skips execution and shows an error
        // dialog instead.
        int cantidadColumnas = consulta.numeroColumnas(tabla);

        String tipoDato;

        if (cantidadColumnas == values.length) {

            for (int i = 0; i < values.length; i++) {
                tipoDato = consulta.tipoDato(tabla, i + 1);

                // A null value becomes the literal null, with no placeholder and no entry in
                // parametros.
                if(values[i]==null){
                     if (i == values.length - 1) {
                        comandoSQL += "null)";
                    } else {
                        comandoSQL += "null,";
                    }
                }else if (values[i].toString().endsWith("()")) {

                    if (i == values.length - 1) {
                        comandoSQL += "" + values[i] + ")";
                    } else {
                        comandoSQL += "" + values[i] + ",";
                    }
                } else if (tipoDato.equalsIgnoreCase("varchar") || tipoDato.equalsIgnoreCase("char")
                        || tipoDato.equalsIgnoreCase("text") || tipoDato.equalsIgnoreCase("varchar2")
                        || tipoDato.equalsIgnoreCase("date") || tipoDato.equalsIgnoreCase("time")) {

                    if (i == values.length - 1) {
                        comandoSQL += "?)";
                    } else {
                        comandoSQL += "?,";
                    }
                    parametros.add(values[i]);
                } else if (i == values.length - 1) {
                    comandoSQL += "" + values[i] + ")";
                } else {
                    comandoSQL += "" + values[i] + ",";
                }

            }

            if (onDuplicate != null) {
                // In MySQL, ON DUPLICATE KEY UPDATE col=col assigns a column to itself, so a
                // duplicate key leaves the existing row as it was instead of failing the insert.
                comandoSQL += " ON DUPLICATE KEY UPDATE " + onDuplicate + "=" + onDuplicate;
            }

            System.out.println(comandoSQL);
            ejecutarConParametros(comandoSQL, parametros);

        } else {
            JOptionPane.showMessageDialog(
                    null,
                    "No coincide la cantidad de elementos a insertar con el número de campos de la tabla " + tabla + ".",
                    "Error", JOptionPane.ERROR_MESSAGE);
        }

        return true;
    }

    @Override
    public boolean doInsert(String tabla, String[] values) throws SQLException {
        // Passing null for onDuplicate means no ON DUPLICATE KEY clause is added.
        return doInsert(tabla, values, null);
    }

    private static void addProperty(PreparedStatement prep,int index, Object dato,
            String dataType)
            throws SQLException{
        // Type names must match exactly in lower case. Any other name falls back to setString.
        // dato must not be null, because every branch calls toString.
        switch (dataType) {
            case "string":
                prep.setString(index,dato.toString());
                break;
            case "boolean":
                prep.setBoolean(index,Boolean.parseBoolean(dato.toString()));
                break;
            case "double":
                prep.setDouble(index,Double.parseDouble(dato.toString()));
                break;
            case "integer":
                prep.setInt(index, Integer.parseInt(dato.toString()));
                break;
            case "date":
                // Date.valueOf expects the yyyy-[m]m-[d]d form and throws IllegalArgumentException
                // otherwise.
                prep.setDate(index, Date.valueOf(dato.toString()));
                break;
            default:
                prep.setString(index, dato.toString());
                break;
        }
    }

    /**
     * Inserta las filas y devuelve la última clave generada (-1 si no hay).
     */
    public int insertRows(ArrayList<Object[]> newData,String[] dataType,String sqlString) throws SQLException{
        int autoId=-1;
        //Establecemos las variables necesarias constantes
        Connection connection=null;
        PreparedStatement statement=null;
        try{
            connection= data.getConnection(this.baseDatos, this.password);
            statement=connection.prepareStatement(sqlString, Statement.RETURN_GENERATED_KEYS);
            for(int i=0;i<newData.size();i++){
                Object[] entity=newData.get(i);
                for(int j=0;j<entity.length;j++){
                    // JDBC parameters are 1-based. dataType needs at least as many entries as each
                    // row has values.
                    addProperty(statement,j+1,entity[j],dataType[j]);
                }
                statement.addBatch();
                //Se ejecuta el lote cada 1000 filas
                if((i+1)%1000==0){
                    statement.executeBatch();
                }
            }
            // Runs whatever is left after the last full block of 1000. When the size is an exact
            // multiple, the batch is empty here.
            statement.executeBatch();
        }finally{
            //Cerramos la conexión
            if(statement!=null){
                try{
                    // Generated keys are read in the finally block, before the statement is
                    // closed. If no key comes back, the SQLException is swallowed and autoId stays
                    // -1.
                    ResultSet rs=statement.getGeneratedKeys();
                    rs.next();
                    autoId=rs.getInt(1);
                    statement.close();
                }catch(SQLException e){}
            }
            if(connection!=null){
                try{
                    connection.close();
                }catch(SQLException e){}
            }
        }
        return autoId;
    }


    /**
     * Inserta las filas e indica si la sentencia llegó a prepararse y ejecutarse.
     * @param newData
     * @param dataType
     * @param sqlString
     * @return
     * @throws SQLException
     */
    public boolean checkInsertRows(ArrayList<Object[]> newData,String[] dataType,String sqlString) throws SQLException{
        boolean added=false;
        //Establecemos las variables necesarias constantes
        Connection connection=null;
        PreparedStatement statement=null;
        try{
            connection= data.getConnection(this.baseDatos, this.password);
            statement=connection.prepareStatement(sqlString, Statement.RETURN_GENERATED_KEYS);
            for(int i=0;i<newData.size();i++){
                Object[] entity=newData.get(i);
                for(int j=0;j<entity.length;j++){
                    addProperty(statement,j+1,entity[j],dataType[j]);
                }
                statement.addBatch();
                //Se ejecuta el lote cada 1000 filas
                if((i+1)%1000==0){
                    statement.executeBatch();
                }
            }
            statement.executeBatch();
        }finally{
            //Cerramos la conexión
            if(statement!=null){
                try{
                    // On a normal return this is always true. Any failure in preparing or
                    // executing the statement propagates as SQLException before the return is
                    // reached.
                    added=true;
                    statement.close();
                }catch(SQLException e){}
            }
            if(connection!=null){
                try{
                    connection.close();
                }catch(SQLException e){}
            }
        }
        return added;
    }


    /**
     * Inserta una fila e indica si la sentencia llegó a prepararse y ejecutarse.
     * @param newData
     * @param dataType
     * @param sqlString
     * @return
     * @throws SQLException
     */
    public boolean checkInsertRow(Object[] newData,String[] dataType,String sqlString) throws SQLException{
        // Wraps the single row so it goes through the same batch path as several rows.
        ArrayList<Object[]> d=new ArrayList<>();
        d.add(newData);
        return this.checkInsertRows(d, dataType, sqlString);
    }



    /**
     * Inserta una fila y devuelve la clave generada (-1 si no hay).
     */
    public int insertRow(Object[] newData,String[] dataType,String sqlString) throws SQLException{
        // Wraps the single row in a list and returns the key reported by insertRows.
        ArrayList<Object[]> d=new ArrayList<>();
        d.add(newData);
        return this.insertRows(d, dataType, sqlString);
    }

    /**
     * Efectúa una inserción directa a la tabla.
     *
     * @param tabla Nombre de la tabla.
     * @param values Valores.
     */
    private boolean doInsertNoWarnings(String tabla, String[] values) throws SQLException {

        String comandoSQL = "INSERT INTO " + tabla + " VALUES (";
        ArrayList<String> parametros = new ArrayList<>();

        int cantidadColumnas = consulta.numeroColumnas(tabla);

        String tipoDato;

        if (cantidadColumnas == values.length) {

            for (int i = 0; i < values.length; i++) {
                tipoDato = consulta.tipoDato(tabla, i + 1);

                // Unlike doInsert, there is no special handling for null or "()" values. A null in
                // a non-text column is concatenated as the text "null".
                if (tipoDato.equalsIgnoreCase("varchar") || tipoDato.equalsIgnoreCase("char")
                        || tipoDato.equalsIgnoreCase("text") || tipoDato.equalsIgnoreCase("varchar2")
                        || tipoDato.equalsIgnoreCase("date") || tipoDato.equalsIgnoreCase("time")) {

                    if (i == values.length - 1) {
                        comandoSQL += "?)";
                    } else {
                        comandoSQL += "?,";
                    }
                    parametros.add(values[i]);
                } else if (i == values.length - 1) {
                    comandoSQL += "" + values[i] + ")";
                } else {
                    comandoSQL += "" + values[i] + ",";
                }
            }

            ejecutarConParametros(comandoSQL, parametros);
        } else {
            JOptionPane.showMessageDialog(
                    null,
                    "No puede insertar tantos elementos a la tabla " + tabla + ".",
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
        return true;
    }

    /**
     * Ejecuta una sentencia SQL dentro de la conexión.
     *
     * @param sql SQL a usar.
     */
    /**
     * Ejecuta una sentencia SQL preparada con los valores indicados.
     *
     * @param sql SQL a usar.
     * @param parametros Valores de los parámetros.
     */
    private void ejecutarConParametros(String sql, ArrayList<String> parametros) {
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = data.getConnection(baseDatos, password);
            statement = connection.prepareStatement(sql);
            for (int i = 0; i < parametros.size(); i++) {
                // Every parameter is bound as a string, in the order the ? marks were appended.
                // Only text, date and time columns get placeholders, so numbers never pass through
                // here.
                statement.setString(i + 1, parametros.get(i));
            }
            statement.executeUpdate();
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {}
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {}
            }
        }
    }

    @Override
    public void mySqlCommand(String sql) {
        try {

            // Uses the Statement-based connection from conectar. desconectar runs in finally
            // whether or not the command succeeds.
            sentencia = data.conectar(baseDatos, password);
            sentencia.executeUpdate(sql);
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
        } finally {
            data.desconectar();
        }
    }

    /**
     *
     * @param table tabla a sumar el valor.
     * @param nombreColumna nombre Columna.
     * @param cantidad cantidad a aumentar.
     * @param condiciones condiciones.
     */
    public void increaseField(String table, String nombreColumna, String cantidad, String condiciones) {
        System.out.println(consulta.tipoDato(table, nombreColumna));

        // Only int and double columns are increased. Any other type leaves the row untouched.
        if (consulta.tipoDato(table, nombreColumna).equalsIgnoreCase("int") == true
                || consulta.tipoDato(table, nombreColumna).equalsIgnoreCase("double") == true) {
            // The stored value and cantidad must both parse as integers, e.g. stored 7 plus "3"
            // writes 10. The read and the update are two separate statements.
            int afterAdd = Integer.parseInt(consulta.consultaTexto("SELECT " + nombreColumna + " FROM " + table + " WHERE " + condiciones)) + Integer.parseInt(cantidad);
            doUpdate(table, new String[]{nombreColumna},
                    new String[]{(afterAdd + "")}, new String[]{condiciones});
        }
    }

    /**
     * Hace un update a la tabla de datos.
     *
     * @param tabla Nombre de la tabla.
     * @param nombreColumnas Nombre de las columnas.
     * @param elementos Elementos.
     * @param condiciones Condiciones.
     */
    @Override
    public boolean doUpdate(String tabla, String[] nombreColumnas, String[] elementos, String[] condiciones) {

        String UPDATE = "UPDATE " + tabla + " ";
        String SET = "SET ";
        String WHERE = "WHERE ";

        // When column and value counts differ, nothing runs and false is returned.
        if (nombreColumnas.length == elementos.length) {

            String tipoDato;
            ArrayList<String> parametros = new ArrayList<>();

            for (int i = 0; i < nombreColumnas.length; i++) {
                // Here the type is looked up by column name, while the insert methods look it up
                // by position.
                tipoDato = consulta.tipoDato(tabla, nombreColumnas[i]);

                if (tipoDato.equalsIgnoreCase("varchar") || tipoDato.equalsIgnoreCase("char")
                        || tipoDato.equalsIgnoreCase("text") || tipoDato.equalsIgnoreCase("varchar2")
                        || tipoDato.equalsIgnoreCase("date") || tipoDato.equalsIgnoreCase("time")) {

                    // Example: columns {name, qty} with values {"x", "5"} give "SET name=?, qty=5
                    // " and parametros ["x"].
                    if (i == elementos.length - 1) {
                        SET += nombreColumnas[i] + "=? ";
                    } else {
                        SET += nombreColumnas[i] + "=?, ";
                    }
                    parametros.add(elementos[i]);
                } else if (i == elementos.length - 1) {
                    SET += nombreColumnas[i] + "=" + elementos[i] + " ";
                } else {
                    SET += nombreColumnas[i] + "=" + elementos[i] + ", ";
                }
            }
            
            for (int i = 0; i < condiciones.length; i++) {
                tipoDato = consulta.tipoDato(tabla, i + 1);
                if (i == condiciones.length - 1) {
                    WHERE += condiciones[i] + " ";
                } else {
                    WHERE += condiciones[i] + ", ";

                }
            }
            ejecutarConParametros(UPDATE + SET + WHERE, parametros);
            return true;
        }
        return false;
    }
}
