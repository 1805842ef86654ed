/*
 * Downloads data from a meter over a probe link on a background thread, writing it to a report
 * file and posting progress to a Handler. run opens the report unless paused, then calls the steps
 * in a fixed order: init, association and an optional repeat of both, serial and identifier,
 * clock, load curve, closures, instantaneous values, quality events, then release and disconnect.
 * Most of these steps run only while commands.aborted is false. Every exchange goes through
 * sendRequest, which replaces the shared response field, and the readers index that reply through
 * offset, which requestSnrm sets. The append methods share pending, gathering bytes from segmented
 * replies into fixed-size records.
 */
package barcelona.develop.android.CalidadSuministro;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;

import barcelona.develop.android.CalidadSuministro.device.SupplyProbe;
import barcelona.develop.android.CalidadSuministro.util.ByteNibbles;
import barcelona.develop.android.CalidadSuministro.util.ReportWriter;

import static barcelona.develop.android.CalidadSuministro.MeterProtocol.*;

/**
 * Each reader must take what it needs from response before its next sendRequest call, because
 * every exchange replaces that field.
 */
public class DlmsDownloadThread extends Thread{

    /**
     * Its aborted flag may be set by any step, and every later step checks it.
     */
    MeterProtocol commands;
    /**
     * Probe link. sendRequest switches its listening on before each exchange and off after it, and
     * stops reception when an exchange fails.
     */
    SupplyProbe link;
    /**
     * Receives progress messages. what 0 carries status text, 1 a record timestamp, 10 a failed
     * send, 20 no acknowledgement after retries, 22 an association failure or abort, 30 and 31 the
     * final outcome, 45 a report file that could not be created, and 60 to 68 instantaneous values
     * while paused.
     */
    Handler handler;
    /**
     * The most recent Message built for the handler. It is reassigned before every post, so it
     * only ever holds the last one.
     */
    Message lastMessage;
    /**
     * Payload of the last message: a String for status and timestamp texts, or an Integer for
     * instantaneous values.
     */
    Object lastValue;
    /**
     * Timestamp text of the last record formatted by an append method, stored first in full and
     * then with its last six characters dropped.
     */
    String lastText;

    /**
     * Number of 30 ms polls sendRequest makes while waiting for data. run sets it to 20, so the
     * wait loop sleeps at most 21 times, about 630 ms per attempt.
     */
    int waitLimit;
    /**
     * Shift applied to every index into a reply. requestSnrm sets it to 0 or 2 through
     * parseOffset, and every later reader depends on that having happened first.
     */
    int offset;
    /**
     * response holds the latest reply and is replaced by each exchange, so its initial 512-byte
     * array only matters before the first one. pending holds bytes carried between frames until a
     * full record can be written.
     */
    byte [] response,pending;
    /**
     * Set when the association reply carries 0xD8 at offset+12. run then sends the init and
     * association requests once more.
     */
    boolean reconnect;
    /**
     * Source of string resources for status texts. It is also passed to
     * ReportWriter.createReportFile and to the mail notification.
     */
    Context context;
    /**
     * outputFile receives the report. tempFile is created only in debugMode and also logs frames
     * in hex. ReportWriter.writeToBoth writes one line to both files.
     */
    File tempFile,outputFile;
    /**
     * errorCount counts replies that failed the acknowledgement check. frameCount counts every
     * attempt whose request was written. Both are printed in the debug log footer.
     */
    int errorCount,frameCount;
    /**
     * Name stem built from the start time in run, reused to name the archived debug log.
     */
    String fileStamp;

    /**
     * Stores the collaborators and resets session state. waitLimit is left at zero here; run sets
     * it before any exchange.
     */
    DlmsDownloadThread(Handler messageHandler, MeterProtocol meterLayer, SupplyProbe physicalLayer, Context solicitante)
        {
        handler=messageHandler;               //el handler donde vamos a recibir notificaciones de avance
        commands=meterLayer;                  //el motor del protocolo de descarga
        // Cleared so that no abort is pending when run starts its steps.
        commands.aborted=false;               //flag de abort a baja
        link=physicalLayer;                   //enlace con la sonda
        response = new byte [512];  // buffer de recepcion
        context=solicitante;
        offset=0;
        reconnect=false;                      //se requiere una segunda reconexion en algunos casos
        errorCount=0;                         //contador de fallos de comunicacion
        frameCount=0;
        // An empty array lets the first concat in an append method start from zero bytes.
        pending=new byte[0];
        }

    // true si los datos declarados superan la longitud de la trama recibida
    private boolean isFrameIncomplete(byte [] buffer)
        {
        // Reads from the response field and offset, not from the buffer argument. A value of 129
        // at offset+21 moves the length byte one place on.
        int signal = (readUByte(response,offset+21)==129)?1:0;
        // Example with offset 0: byte 21 is 100, so iflag = 100+0+23 = 123. If byte 2 is 120, then
        // 123 > 120 and the frame counts as incomplete, so callers fetch the next segment.
        int iflag =  readUByte(response,offset+21+signal)+offset+23+signal;
        return (iflag > readUByte(response,2));
        }

    /**
     * Returns 2 when byte 4 of the reply is zero and 0 otherwise. The reply must have at least
     * five bytes.
     */
    public static int parseOffset(byte [] buffer)   //sigue flujo libre unsegmented o bien SEGMENTED (offset)
        {
        int iResult=0;
        if (buffer[4]==0)
            iResult=2;
        return iResult;
        }

    /**
     * Finds the first byte equal to y, reads the count in the byte after it, and returns the byte
     * that many places past that count. With y at index 10 and byte 11 equal to 1, it returns byte
     * 12. Returns -1 when y does not occur.
     */
    public byte findValueAfter(byte[]buffer,byte y)
        {
        int x=0;boolean success=false;
        do
            {
            if (buffer[x]==y) success=true;
            else x++;
            }
        while (!success && x<buffer.length);
        if (success)
            {
            return buffer[x+buffer[x+1]+1];
            }
        else
            {
            return -1;
            }
        }

    /**
     * Returns the first index where the three bytes of pattern start, checking starts from 0 up to
     * length-4. Returns 0 when nothing matches, the same value as a match at index 0, so callers
     * treat only results above 0 as a shift.
     */
    public int indexOfSequence(byte[] source,byte [] pattern)
        {
        int result=0,i;boolean success=false;
        i=0;
        //barrido principal
        do
            {
            if (source[i]==pattern[0] && source[i+1]==pattern[1] && source[i+2]==pattern[2])
                {
                result=i;
                success=true;
                }
            i++;
            }
        while (!success && i < source.length-3);
        return result;
        }   //metodo para salto de l cabecera

    /**
     * Reads the event log block by block. The first reply gives data and a four-byte pointer at
     * offset+16..19. Each later request passes the latest pointer back, until a reply flags the
     * end at offset+15 or the abort flag is raised.
     */
    public void readEventLog() //event log
        {
        boolean endFlag=false,finale=false;
        this.response=sendRequest(commands.buildHistoryRequest());
        // Any reply without 0xC4 at offset+12 aborts the whole session, not only this read.
        if (this.response[offset+12]!=(byte)0xC4)
            {
            endFlag=true;commands.aborted=true;  //salimos
            }
        else
            {
            // A 1 at offset+16 means no entries are in range: a note goes to both files and the
            // loop is skipped.
            if (this.response[offset+16]==1)
                {
                ReportWriter.writeToBoth(outputFile,tempFile,"- no hay datos de cierres en el intervalo indicado");
                endFlag=true;
                }
            else
                {
                // True when the declared length, traced in isFrameIncomplete, runs past the count
                // in byte 2 of the first reply.
                finale=isFrameIncomplete(this.response);
                // true tells appendEventData to locate the data start from the reply's own bytes.
                appendEventData(this.response,true,finale);
                }
            }
        if (!commands.aborted&&!endFlag )  //me he reservado usar endFlag para determinar si habia informe de "no datos" en la primera fase
            {
            //para seguir leyendo from la parte alta del log con proximo= true
            byte [] mm;  //segunda fase de preparacion previa al arranque del loop
            mm=new byte[4];
            // Pointer bytes from the first reply. Each data request sends them back to get the
            // following block.
            mm[0]=this.response[offset+16];mm[1]=this.response[offset+17];mm[2]=this.response[offset+18];mm[3]=this.response[offset+19];
            boolean endFlag2=false;
            do
                {
                // finale keeps its first-frame value for the whole loop, so a next-segment request
                // goes out on every pass or on none.
                if (finale)
                    {
                    this.response=sendRequest(commands.buildNextSegmentRequest());
                    // false marks a next-segment reply, which appendEventData reads from a fixed
                    // start.
                    appendEventData(this.response,false,finale);
                    }
                //me he reservado usar endFlag para determinar si hay informe de "no datos", se puede dar caso de puntero al final
                if (!endFlag2)
                    {
                    // A separate array, so updating mm below cannot change the array already
                    // handed to the builder.
                    byte [] request=new byte[]{mm[0],mm[1],mm[2],mm[3]};
                    this.response=sendRequest(commands.buildDataRequest(request));
                    // A 1 at offset+15 marks the last block. Its data is still appended below
                    // before the loop ends.
                    if (this.response[offset+15]==1)
                        {
                        endFlag2=true;
                        }
                    else
                        {
                        // Otherwise this reply supplies the pointer for the next pass.
                        mm[0]=this.response[offset+16];mm[1]=this.response[offset+17];mm[2]=this.response[offset+18];mm[3]=this.response[offset+19];
                        }
                    appendEventData(this.response,true,finale);
                    }
                }
            while (this.response[offset+15]==0 & !endFlag2 & !commands.aborted);
            }
        }

    /**
     * Reads closing records for one query in the same pointer-driven way as readEventLog. Here
     * only acknowledged replies keep the loop going; any other reply raises the abort flag.
     */
    public void readClosingRecords(int starter, int ending)
        {
        boolean endFlag=false,finale=false;
        // starter and ending go to the query builder. readClosures passes 1 and the contract
        // number.
        this.response=sendRequest(commands.buildReadingsQueryRequest(starter,ending));
        if (this.response[offset+12]!=(byte)0xC4)
            {
            commands.aborted=true;
            }
        else
            {
            if (this.response[offset+16]==1)
                {
                ReportWriter.writeToBoth(outputFile,tempFile,"- no hay datos de cierres en el intervalo indicado");
                endFlag=true;
                }
            else
                {
                finale=isFrameIncomplete(this.response);
                // The first frame's data is written only for the query (1,1). Through readClosures
                // this happens for contract 1 and is skipped for contracts 2 and 3.
                if (starter==1 && ending==1 )
                    {
                    appendFrameData(this.response,true,finale);
                    }
                }
            }
        if (!commands.aborted&&!endFlag )  //me he reservado usar endFlag para determinar si habia informe de "no datos" en la primera fase
            {
            //para seguir leyendo from la parte alta del log con proximo= true
            byte [] mm;  //segunda fase de preparacion previa al arranque del loop
            mm=new byte[4];
            // Pointer taken from the first reply for the first block request.
            mm[0]=this.response[offset+16];mm[1]=this.response[offset+17];mm[2]=this.response[offset+18];mm[3]=this.response[offset+19];
            boolean endFlag2=false;
            do
                {
                //no se pide el resto si la longitud de la trama es 0x2A
                if (finale&&readUByte(this.response,2)!=0x2A)
                    {
                    this.response=sendRequest(commands.buildNextSegmentRequest());
                    appendFrameData(this.response,false,finale);
                    }

                    {
                    // Sent on every pass, after the optional next-segment request.
                    byte [] pack=new byte[]{mm[0],mm[1],mm[2],mm[3]};
                    this.response=sendRequest(commands.buildDataRequest(pack));
                    // A reply that fails the acknowledgement check aborts, and the loop condition
                    // then ends the loop.
                    if (isAcknowledgement(this.response))
                        {
                        // Replies of 17 bytes or fewer are neither checked for the end flag nor
                        // appended, yet their pointer bytes are still copied below.
                        if (this.response.length>17)
                            {
                            if (this.response[offset+15]==1)
                                {
                                endFlag2=true;
                                }
                            appendFrameData(this.response,true,finale);
                            }
                        mm[0]=this.response[offset+16];mm[1]=this.response[offset+17];mm[2]=this.response[offset+18];mm[3]=this.response[offset+19];
                        }
                    else
                        {
                        commands.aborted=true;
                        }
                    }
                }
            while (this.response[offset+15]==0 & !endFlag2 & !commands.aborted);
            }
        }

    /**
     * Adds a closing-records reply to pending and writes every full 583-byte record it now holds,
     * leaving any remainder for the next frame. The local offset shadows the field, so these
     * indexes are not shifted by the value set in requestSnrm.
     */
    public void appendFrameData(byte[] source,boolean adjusted, boolean finale)
        {
        String s;
        // Exclusive end for copyRange: byte 2 minus one. Example: byte 2 = 200 with start 22
        // copies bytes 22..198, 177 bytes in all.
        int length=readUByte(source,2)-1;
        int offset=22;
        if (adjusted) {
            // A value of 1 in the three bytes at 17 sends the start to the first 02 64 09
            // sequence. Otherwise, in an incomplete frame, byte 21 of 129 or more starts the data
            // at 23.
            if (readUInt24(source,17)==1)
                {
                offset = indexOfSequence(source,new byte[]{0x02, 0x64, 0x09});
                }
            else if (finale && readUByte(source,21)>=129)
                {
                offset = 23;
                }
            }
        else
            {
            // Fixed start 9, without the offset shift.
            offset = 9;
            }
        //si el registro recibido esta vacio no continua len=8
        if (readUByte(source,2)>8)
            {
            byte [] recibido=copyRange(source,offset,length);
            pending=concat(new byte[][]{pending,recibido});
            }
        // The timestamp is taken from byte 4 of pending even when nothing was appended. Six
        // characters are dropped from its end before it is posted as message 1.
        s=formatDateTime(pending,4);lastText=s;
        s=s.substring(0,(s.length()-6));lastText=s;
        lastValue=" "+s;
        lastMessage=handler.obtainMessage(1,(String)lastValue);
        handler.sendMessage(lastMessage);
        // Each written record is cut from the front. Example: 1200 bytes give two records and keep
        // 34 bytes.
        while (pending.length >= 583)  //declaramos el metodo para reportar las mediciones
            {
            writeMeasurementReport(pending,outputFile,tempFile);
            pending=copyRange(pending,583,pending.length);
            }
        }

    /**
     * Reads one register named by magnitud and returns its value bytes. Two bytes come from
     * offset+17 and offset+18, or four bytes up to offset+20 for lista_entradas.
     */
    public byte[] readRegister(String magnitud)
        {
        //Captura de un registro sueltos en el contador
        int id=-1,out=2;
        byte [] request;
        // A name not listed keeps id -1 and falls to the default request, which is the same as the
        // tension request.
        switch (magnitud) {
            case "tension":                 id=0;break;
            case "consigna_superior":       id=1;break;
            case "consigna_inferior":       id=2;break;
            case "umbral":                  id=3;break;
            case "duracion_falta":          id=4;break;
            case "duracion_superior":       id=5;break;
            case "duracion_inferior":       id=6;break;
            case "numero_caidas":           id=7;break;
            case "numero_inferior":         id=8;break;
            case "numero_superior":         id=9;break;
            case "lista_entradas":          id=10;break;
            }
        switch (id)
            {
            case 0:request=new byte []{3, 1, 0, 0, 6, 4, -1, 2};
                break;
            case 1:request=new byte []{3, 1, 0, 12, 35, 0, -1, 2};
                break;
            case 2:request=new byte []{3, 1, 0, 12, 31, 0, -1, 2};
                break;
            case 3:request=new byte []{3, 0, 0, 94, 34, 60, -1, 2};
                break;
            case 4:request=new byte []{3, 0, 0, 96, 7, 20, -1, 2};
                break;
            case 5:request=new byte []{3, 1, 0, 12, 44, 0, -1, 2};
                break;
            case 6:request=new byte []{3, 1, 0, 12, 43, 0, -1, 2};
                break;
            case 7:request=new byte []{1, 0, 0, 96, 7, 5, -1, 2};
                break;
            case 8:request=new byte []{1, 1, 0, 12, 32, 0, -1, 2};
                break;
            case 9:request=new byte []{1, 1, 0, 12, 36, 0, -1, 2};
                break;
            case 10:request=new byte []{7, 0, 0, 99, 98, 9, -1, 7};
                // This register's value is four bytes wide instead of two.
                out=4;
                break;
            default:request=new byte []{3, 1, 0, 0, 6, 4, -1, 2};
                break;
            }
        this.response=this.sendRequest(commands.buildGetRequest(request));
        // A reply without 0xC4 raises the abort flag; the value bytes below are read from the
        // reply either way.
        if (this.response[offset+12]!=(byte)0xC4)
            {
            commands.aborted=true;  //salimos
            }

        if (out==2)
            {
            request = new byte[]{this.response[offset + 17], this.response[offset + 18]};
            }
        else
            {
            request = new byte[]{this.response[offset + 17], this.response[offset + 18], this.response[offset + 19], this.response[offset + 20]};
            }
        return request;
        }

    /**
     * Sends request and returns the reply left in response, making up to five attempts. After a
     * reply fails the acknowledgement check, later attempts send commands.buildAckRequest()
     * instead of the original request. The loop stops on success, when link.send writes nothing,
     * or after the fifth attempt. Callers get the last reply in every case and check its bytes
     * themselves.
     */
    public byte [] sendRequest(byte [] request)
        {
        int count=0;boolean success=false,sent;
        link.setListening(true);
        // A 30 ms pause follows switching listening on. An interrupt during this pause is ignored.
        try { Thread.sleep(30);} catch (InterruptedException ex) { }
        do
            {
            count++;
            //prepara lanzamiento de informacion a traves del canal de comunicacion
            int written=link.send(request);
            // A count of zero or less means nothing went out. sent stays false and the loop ends
            // after this attempt.
            if (written >0)
                {
                // Frames are logged in hex only in debugMode and when not paused; run creates
                // tempFile only under those same conditions.
                if (debugMode & !paused)
                    {
                    ReportWriter.appendText(tempFile,"-> "+timestamp()+" "+ByteNibbles.toHexString(request));
                    }
                int i=0;
                //espera hasta que la sonda tenga datos o se agote el limite
                do
                    {
                    // Restores the interrupt status, but polling goes on until data is ready or
                    // waitLimit runs out.
                    try { Thread.sleep(30);} catch (InterruptedException ex) { Thread.currentThread().interrupt();}
                    }
                while ((i++<waitLimit)&&(!link.isDataReady()));
                // Read whether or not isDataReady turned true before the limit.
                this.response=link.readData();
                success=isAcknowledgement(this.response);
                if (debugMode & !paused)
                    {
                    ReportWriter.appendText(tempFile,"<- "+timestamp()+" "+ByteNibbles.toHexString(this.response));
                    }
                if (!success)
                    {
                    ReportWriter.appendText(tempFile,"*** detectado fallo de comunicación, solicitamos retransmision");
                    // The next attempt sends this request instead of repeating the original one.
                    request=commands.buildAckRequest();
                    errorCount=errorCount+1;
                    //una vez evaluado el resultado de la tentativa procedemos a cursar la peticion de retransmision
                    }
                  // Counted for every written attempt, acknowledged or not.
                  frameCount=frameCount+1;
                sent=true;
                }
            else
                {
                sent=false;
                }
            }
        while (count<5 & sent & !success) ;
        // A failed send also leaves success false; it posts message 10 alone, not message 20 as
        // well.
        if (!sent)
            {
            link.stopReceiving();
            lastMessage=handler.obtainMessage(10);
            handler.sendMessage(lastMessage);
            }
        if (sent & !success)
            {
            // Five written attempts without an acknowledgement stop reception and post message 20.
            link.stopReceiving();
            lastMessage=handler.obtainMessage(20);
            handler.sendMessage(lastMessage);
            }
        link.setListening(false);  //apaga lector probe
        return this.response;
        }

    /**
     * Copies the bytes from first up to, but not including, last; last is an end index, not a
     * length. copyRange(p,583,p.length) drops the first 583 bytes, and a last below first throws
     * NegativeArraySizeException.
     */
    public byte[] copyRange(byte[] copied,int first,int last)
        {
        int i,len=last-first;
        byte[] trozo = new byte [len];
        for (i = 0; i < len; i++) trozo[i] = copied[first + i];
        return trozo;
        }

    /**
     * Time of day with milliseconds, such as 14:03:07.250, used to stamp debug log lines.
     */
    String timestamp()
        {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
        }

    /**
     * Adds a load-curve reply to pending, realigns pending on the 02 08 09 sequence, and writes
     * every full 48-byte record, posting each record's timestamp as message 1.
     */
    public void appendCurveData(byte[] source,boolean adjusted, boolean finale)
        {
        String s;
        int length=readUByte(source,2)-1;
        int index=0;
        if (adjusted) {
            // A value of 1 in the three bytes at offset+17 sends the start to the first 02 08 09
            // sequence in the reply.
            if (readUInt24(source,offset+17)==1)
                {
                index = indexOfSequence(source,new byte[]{0x02, 0x08, 0x09});
                }
            else if (finale && readUByte(source,offset+21)>=129)
                {
                // In an incomplete frame, a byte of 129 or more at offset+21 moves the start one
                // byte on; otherwise data starts at offset+22.
                index = offset+23;
                }
            else
                {
                index = offset + 22;
                }
            }
        else
            {
            // A reply to the next-segment request carries its data from offset+9.
            index = offset + 9;
            }
        //si el registro recibido esta vacio no continua len=8
        if (readUByte(source,2)>8)
            {
            // Example: byte 2 = 150, offset 0 and start 22 copy bytes 22..148, 127 bytes in all.
            byte [] recibido=copyRange(source,index,length);
            pending=concat(new byte[][]{pending,recibido});
            }
        //este es el punto de sincronizacion
        index=indexOfSequence(pending,new byte[]{0x02, 0x08, 0x09});
        // If the sequence sits past index 0, the bytes before it are discarded and the realigned
        // buffer is logged. A result of 0 leaves pending as it is.
        if (index>0)
            {
            byte [] trash;
            trash=pending;
            pending=copyRange(trash,index,trash.length);
            ReportWriter.appendText(tempFile,"\n OJOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO \n BUFFER "+ByteNibbles.toHexString(pending)+"/n");
            //vamos a hacer un intento de recuperar la sincronia
            }
        // Example: with 100 bytes pending, two records are written and 4 bytes wait for the next
        // frame.
        while (pending.length >= 48)  //declaramos el metodo para reportar las mediciones
            {
            s=formatDateTime(pending,4);lastText=s;
            s=s.substring(0,(s.length()-6));lastText=s;
            lastValue=" "+s;
            lastMessage=handler.obtainMessage(1,(String)lastValue);
            handler.sendMessage(lastMessage);   //notificacion de actividad y distraccion
            writeRegisterReport(pending,outputFile,tempFile);
            pending=copyRange(pending,48,pending.length);
            }
        }

    /**
     * Sends the association request and sorts the reply by the byte at offset+12. 0x61 is checked
     * for rejection values, 0xD8 triggers a release and disconnect and sets reconnect, and
     * anything else aborts.
     */
    public void requestAssociation()
        {
        if (debugMode&!paused) ReportWriter.appendText(tempFile,timestamp()+"***   AARQ request");
        this.response=sendRequest(commands.buildAssociationRequest((byte)16));
        if (this.response[offset+12]==0x61)
            {
            // Any nonzero value after tag 0xA2 or 0xA3 counts as failure. findValueAfter returns
            // -1 for a missing tag, so a missing tag also counts.
            Boolean failed = (findValueAfter(this.response,(byte)0xA2) != 0);
            failed |= (findValueAfter(this.response,(byte)0xA3) != 0);
            if (failed)
                {
                commands.aborted=true;
                if (!paused)
                    {
                    lastValue="X " +context.getResources().getString(R.string.error_pass);
                    lastMessage=handler.obtainMessage(0,(String)lastValue);
                    }
                else
                    {
                    // While paused, the failure is reported as message 22 only, and the check at
                    // the end posts 22 again.
                    lastMessage=handler.obtainMessage(22);
                    }
                handler.sendMessage(lastMessage);
                }
            else if (!paused)
                {
                lastValue="✓ " +context.getResources().getString(R.string.Pass);
                lastMessage=handler.obtainMessage(0,(String)lastValue);
                handler.sendMessage(lastMessage);   //notificacion de actividad y distraccion ASOCIATED
                }
            }
        else
            {
            if (this.response[offset+12]==(byte)0xD8)  //replicamos seleccion telegrama con el reconnect
                {
                // Closes the link so that run can repeat the init and association requests.
                requestDisconnect();
                reconnect=true;
                }
            else
                {
                commands.aborted=true;
                }
            }
        // Covers every abort, including one raised inside requestDisconnect on the 0xD8 path.
        if (commands.aborted)
            {
            lastMessage=handler.obtainMessage(22);
            handler.sendMessage(lastMessage);
            }
        }

    /**
     * Adds an event-log reply to pending, realigns pending on 02 03 09, and writes every full
     * 32-byte record, posting each record's timestamp as message 1.
     */
    public void appendEventData(byte[] source,boolean adjusted, boolean finale)
        {
        String s;
        int length=readUByte(source,2)-1;
        int index=0;
        if (adjusted) {
            if (readUInt24(source,offset+17)==1)
                {
                // A value of 1 in the three bytes at offset+17 sends the start to the first 02 03
                // 09 sequence.
                index = indexOfSequence(source,new byte[]{0x02, 0x03, 0x09});
                }
            else if (finale)
                {
                if (readUByte(source,offset+21)>=129)
                    {
                    index = offset+23;
                    }
                else
                    {
                    index = offset; index=index+22;
                    }
                }
            else
                {
                // Example: with offset 2 the start is 25; with offset 0 it is 22.
                index = offset; if (index!=0) {index=index+22; index=index+1;} else {index=index+22;}
                }
            }
        else
            {
            index = offset + 9;
            }
        if (readUByte(source,2)>8)
            {
            byte [] recibido=copyRange(source,index,length);
            pending=concat(new byte[][]{pending,recibido});
            }
        // Bytes before the first 02 03 09 are dropped and the result is logged. A result of 0
        // leaves pending unchanged.
        index=indexOfSequence(pending,new byte[]{0x02, 0x03, 0x09});
        if (index>0)
            {
            byte [] trash;
            trash=pending;
            pending=copyRange(trash,index,trash.length);
            ReportWriter.appendText(tempFile,"\n OJOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO \n BUFFER "+ByteNibbles.toHexString(pending)+"/n");
            }
        // Example: with 70 bytes pending, two records are written and 6 bytes remain.
        while (pending.length >= 32)  //declaramos el metodo para reportar las mediciones
            {
            s=formatDateTime(pending,4);lastText=s;
            s=s.substring(0,(s.length()-6));lastText=s;
            lastValue=" "+s;
            lastMessage=handler.obtainMessage(1,(String)lastValue);
            handler.sendMessage(lastMessage);   //notificacion de actividad y distraccion
            writeDeviceInfoReport(pending,outputFile,tempFile);
            pending=copyRange(pending,32,pending.length);
            }
        }

    /**
     * Sends the init request. It must come first, because the offset it sets here shifts every
     * later index into replies.
     */
    public void requestSnrm() {
        if (debugMode&!paused) ReportWriter.appendText(tempFile,timestamp()+"***   SNRM request");
        this.response=this.sendRequest(commands.buildInitRequest());
        //se fija el offset de acceso
        offset=DlmsDownloadThread.parseOffset(this.response);
        // Any byte other than 0x73 at offset+6 aborts the session.
        if (this.response[offset+6]!=0x73) {
            commands.aborted=true;
            if (!paused)
                {
                lastValue=context.getResources().getString(R.string.error_de);
                lastMessage=handler.obtainMessage(0,(String)lastValue);
                handler.sendMessage(lastMessage);   //notificacion de actividad y distraccion
                }
            } else {
            if (!paused)
                {
                lastValue="✓ "+context.getResources().getString(R.string.Client);
                lastMessage=handler.obtainMessage(0,(String)lastValue);
                handler.sendMessage(lastMessage);   //notificacion de actividad y distraccion
                }
            }
        }

    /**
     * Sends a release request, then a disconnect request, each only if its builder returns
     * non-null. A wrong reply byte at either step raises the abort flag; the disconnect is still
     * attempted after a failed release.
     */
    void requestDisconnect() {
        //secuencia de desconexion
        byte [] request;
        if (debugMode&!paused) ReportWriter.appendText(this.tempFile,"\n"+timestamp()+"***   DisconnectRequest");
        request=commands.buildReleaseRequest();
        if (request != null)
            {
            this.response=sendRequest(request);
            // The release reply is checked only when it has at least 13 bytes, and it must carry
            // 0x63 at offset+12.
            if (this.response.length >= 13) if (this.response[offset+12]!=0x63) commands.aborted=true;
            }
        request=commands.buildDisconnectRequest();
        if (request != null)
            {
            this.response=sendRequest(request);
            // The disconnect reply must carry 0x73 at offset+6, the same value requestSnrm
            // expects.
            if (this.response[offset+6]!=0x73) commands.aborted=true;
            }
        }

    /**
     * Queries closing records for contracts 1 to 3, stopping early once the abort flag is raised.
     */
    public void readClosures() {
        int i=1;
        if (debugMode) ReportWriter.appendText(tempFile,timestamp()+"***   GetDLMS Cierres");  //lectura del tipo de cierres por contrato
        do
            {
            if (debugMode) ReportWriter.appendText(tempFile,"\n* Lectura period : 1 tariff contract : "+i);
            this.response=this.sendRequest(commands.buildQueryRequest(1,i));
            // Replies shorter than 21 bytes skip this contract: no header is written and no
            // records are read.
            if (this.response.length>=21)
                {
                ReportWriter.writeToBoth(outputFile,tempFile,"\n* Lectura de cierres CONTRATO : "+i);
                ReportWriter.writeToBoth(outputFile,tempFile,"FECHA INI;HORA INI;FECHA FIN;HORA FIN;Active Energy Import +A, absolut;Active Energy Export -A, absolut;Reactive Energy QI +Ri, absolut;Reactive Energy QII +Rc, absolut;Reactive Energy QIII -Ri, absolut;Reactive Energy QVI -Rc, absolut;Active Energy Import +A, incremental;Active Energy Export -A, incremental;Reactive Energy QI +Ri, absolut;Reactive Energy QII +Rc, incremental;Reactive Energy QIII -Ri, incremental;Reactive Energy QVI -Rc, incremental;FECHA;HORA;Maximum Demand Register Import +A");
                if (!paused)
                    {
                    lastValue=context.getResources().getString(R.string.show_cierres);
                    lastMessage=handler.obtainMessage(0,(String)lastValue);
                    handler.sendMessage(lastMessage);   //notificacion de actividad
                    }
                // Passes (1,i), so readClosingRecords writes the first frame only when i is 1.
                this.readClosingRecords(1,i);
                }
            i=i+1;
            }
        while (i<=3 & !commands.aborted);
        }

    /**
     * Reads how many curve entries exist, caps that count, then reads the profile block by block
     * using the pointer in each reply. It stops at the end flag, on abort, or when the pass
     * counter reaches limit-1.
     */
    public void readLoadCurve() {
        int counter=0,limit;limit=0;
        if (debugMode) ReportWriter.appendText(tempFile,timestamp()+"***   GetDLMS Curva horaria");
        //averiguamos el valor de ultimo registro del acumulado
        this.response=sendRequest(commands.buildCurveEntriesRequest());
        if (this.response[offset+12]==(byte)0xC4)
            {
            if (!paused)
                {
                lastValue=context.getResources().getString(R.string.show_curva_carga);
                lastMessage=handler.obtainMessage(0,(String)lastValue);
                handler.sendMessage(lastMessage);   //notificacion de actividad y distraccion
                }
            ReportWriter.writeToBoth(outputFile,tempFile,"\n* Lectura de curva de carga (lecturas incrementales)");
            ReportWriter.writeToBoth(outputFile,tempFile, "FECHA;HORA;VactE;VactS;Vrea1;Vrea2;Vrea3;Vrea4");
            // The entry count read from offset+19 is capped at commands.days*12; with days
            // at 2 the cap is 24.
            limit=readUShort(this.response,offset+19);
            limit=limit<(commands.days*12)?limit:(commands.days*12);
            }
        else
            {
            commands.aborted=true;
            if (!paused)
                {
                lastValue="X " +context.getResources().getString(R.string.hide_curva_carga);
                lastMessage=handler.obtainMessage(0,(String)lastValue);
                handler.sendMessage(lastMessage);   //notificacion de actividad y distraccion
                }
            }
        // ahora descarga curva de carga
        this.response=sendRequest(commands.buildProfileRequest());
        boolean finale;
        if (this.response[offset+12]!=(byte)0xC4)
            {
            commands.aborted=true;
            finale=false;
            }
        else
            {
            finale=isFrameIncomplete(this.response);
            appendCurveData(this.response,true,finale);
            }
        if (!commands.aborted)
            {
            //para seguir leyendo from la parte lower del log con next= true
            byte [] mm;
            mm=new byte[4];
            mm[0]=this.response[offset+16];mm[1]=this.response[offset+17];mm[2]=this.response[offset+18];mm[3]=this.response[offset+19];
            boolean endFlag2=false;
            do
                {
                // Example: limit 24 allows at most 23 passes. With limit 0 or 1, the do-while
                // still runs once.
                counter=counter+1;
                // finale is fixed by the first frame. When it is true, every pass first sends a
                // next-segment request and appends that reply as a continuation.
                if (finale)
                    {
                    this.response=sendRequest(commands.buildNextSegmentRequest());
                    appendCurveData(this.response,false,finale);
                    }
                byte [] request=new byte[]{mm[0],mm[1],mm[2],mm[3]};
                this.response=sendRequest(commands.buildDataRequest(request));
                if (isAcknowledgement(this.response)) {
                    // Only replies longer than 17 bytes can set the end flag.
                    if (this.response.length>17) if (this.response[offset+15]==1) endFlag2=true;
                    if (this.response.length>7)
                        {
                        // A reply with 0x97 at offset+6 adds no data. Its pointer is rewritten as
                        // the request pointer with the last byte plus one, so the next pass asks
                        // for the following block. Example: 00 00 00 05 becomes 00 00 00 06.
                        if (this.response[offset+6]!=(byte)0x97)
                            {
                            appendCurveData(this.response,true,finale);
                            }
                        else
                            {
                            this.response[offset+16]=request[0];this.response[offset+17]=request[1];this.response[offset+18]=request[2];
                            this.response[offset+19]=(byte)(request[3]+1);
                            }
                        }
                    mm[0]=this.response[offset+16];mm[1]=this.response[offset+17];mm[2]=this.response[offset+18];mm[3]=this.response[offset+19];
                    } else {
                    // A reply that fails the acknowledgement check aborts, which also ends the
                    // loop.
                    commands.aborted=true;
                    }
                }
            while (this.response[offset+15]==0 & !endFlag2 & !commands.aborted &  counter<limit-1);
            }
        }

    /**
     * Writes the quality-of-service settings and incident counters, one register per request. It
     * then reads the event log when the entry count is at least 1.
     */
    public void readQualityEvents() {
        byte [] request;
        int eventCount;
        if (debugMode) ReportWriter.appendText(tempFile,timestamp()+"***   GetDLMS Ristra de eventos");
        if (!paused)
            {
            lastValue=context.getResources().getString(R.string.show_eventos);
            lastMessage=handler.obtainMessage(0,(String)lastValue);
            handler.sendMessage(lastMessage);   //notificacion de actividad y distraccion
            }
        ReportWriter.writeToBoth(outputFile,tempFile,"\n * Lectura de la programacion de parametros de calidad de servicio");
        request=readRegister("tension");
        // Each value is the two-byte unsigned reading returned by readRegister.
        ReportWriter.writeToBoth(outputFile,tempFile,"Valor nominal de tension (V) :" + readUShort(request,0));
        request=readRegister("consigna_superior");
        // Integer division: a reading of 1075 is written as 10.
        ReportWriter.writeToBoth(outputFile,tempFile,"Consigna superior de tension (%) :" + readUShort(request,0)/100);
        request=readRegister("consigna_inferior");
        ReportWriter.writeToBoth(outputFile,tempFile,"Consigna inferior de tension (%) :" + readUShort(request,0)/100);
        request=readRegister("umbral");
        ReportWriter.writeToBoth(outputFile,tempFile,"Umbral de serparacion entre tension baja y falta de tension (%) :" + readUShort(request,0)/100);
        request=readRegister("duracion_falta");
        // Seconds turned into whole minutes: 180 is written as 3, and 119 as 1.
        ReportWriter.writeToBoth(outputFile,tempFile,"Duracion minima de falta de tension (min) :" + readUShort(request,0)/60);
        request=readRegister("duracion_superior");
        ReportWriter.writeToBoth(outputFile,tempFile,"Duracion minima de tension sobre limites (min) :" + readUShort(request,0)/60);
        request=readRegister("duracion_inferior");
        ReportWriter.writeToBoth(outputFile,tempFile,"Duracion minima de tension bajo limites (min) :" + readUShort(request,0)/60);
        ReportWriter.writeToBoth(outputFile,tempFile,"\n * Petición de incidencias");
        request=readRegister("numero_caidas");
        ReportWriter.writeToBoth(outputFile,tempFile,"Numero de veces que ha ocurrido falta de tension :" + readUShort(request,0));
        request=readRegister("numero_inferior");
        ReportWriter.writeToBoth(outputFile,tempFile,"Numero de veces tension bajo limites en cualquier fase :" + readUShort(request,0));
        request=readRegister("numero_superior");
        ReportWriter.writeToBoth(outputFile,tempFile,"Numero de veces tension sobre limites en cualquier fase :" + readUShort(request,0));
        // LECTURA DEL PUNTERO
        request=readRegister("lista_entradas");
        // The entry count is four bytes wide; zero or less skips the log read.
        eventCount=readInt32(request,0);
        if (eventCount>=1)
            {
            ReportWriter.writeToBoth(outputFile,tempFile,"\nNumero de eventos en el log Finisehd Power Quality Event :" + eventCount + "\nFecha fin; Hora fin; Código evento; Fecha inicio; Hora inicio");
            readEventLog();  //obtiene todas las entradas del registro
            }
        }

    /**
     * Reads the meter clock. A reply with 0xC4 at offset+12 is handed to writeClockReport; any
     * other reply aborts.
     */
    public void readClock() {
        if (debugMode&!paused) ReportWriter.appendText(tempFile,timestamp()+"***   GetDLMS Hora");
        this.response=sendRequest(commands.buildTimeRequest());
        if (this.response[offset+12]!=(byte)0xC4)
            {
            commands.aborted=true;
            }
        else
            {
            writeClockReport(this.response,outputFile,tempFile);
            }
        }

    /**
     * Reads instantaneous values. While paused, it posts them as messages 60 to 68 instead of
     * writing the report.
     */
    public void readInstantaneous() {

        if (debugMode&!paused) ReportWriter.appendText(tempFile,timestamp()+"***   GetDLMS Instantaneos");
        // Repeats only while continuousInstant and paused are both set, polling until the abort
        // flag is raised.
        do
            {
            this.response=sendRequest(commands.buildInstantRequest());
            if (this.response[offset+12]!=(byte)0xC4)
                {
                commands.aborted=true;
                if (!paused)
                    {
                    lastValue="X " +context.getResources().getString(R.string.hide_instantaneos);
                    lastMessage=handler.obtainMessage(0,(String)lastValue);
                    handler.sendMessage(lastMessage);   //notificacion de actividad y distraccion
                    }
                }
            else  //trabajamos el report
                {
                if (paused)
                    {
                    // Messages 60 and 61 carry four-byte values from offset+56 and offset+66.
                    // Messages 62 to 68 carry two-byte values from the other offsets.
                    lastValue= readInt32(this.response,offset+56);
                    lastMessage=handler.obtainMessage(60,(Integer)lastValue);
                    handler.sendMessage(lastMessage);   //notificacion de para
                    lastValue= readInt32(this.response,offset+66);
                    lastMessage=handler.obtainMessage(61,(Integer)lastValue);
                    handler.sendMessage(lastMessage);   //notificacion de para
                    lastValue= readUShort(this.response,offset+76);
                    lastMessage=handler.obtainMessage(62,(Integer)lastValue);
                    handler.sendMessage(lastMessage);   //notificacion de para
                    lastValue= readUShort(this.response,offset+38);
                    lastMessage=handler.obtainMessage(63,(Integer)lastValue);
                    handler.sendMessage(lastMessage);   //notificacion de para
                    lastValue= readUShort(this.response,offset+35);
                    lastMessage=handler.obtainMessage(64,(Integer)lastValue);
                    handler.sendMessage(lastMessage);   //notificacion de para
                    lastValue= readUShort(this.response,offset+44);
                    lastMessage=handler.obtainMessage(65,(Integer)lastValue);
                    handler.sendMessage(lastMessage);   //notificacion de para
                    lastValue= readUShort(this.response,offset+41);
                    lastMessage=handler.obtainMessage(66,(Integer)lastValue);
                    handler.sendMessage(lastMessage);   //notificacion de para
                    lastValue= readUShort(this.response,offset+50);
                    lastMessage=handler.obtainMessage(67,(Integer)lastValue);
                    handler.sendMessage(lastMessage);   //notificacion de para
                    lastValue= readUShort(this.response,offset+47);
                    // Message 68 is built here and posted by the shared send after the branch.
                    lastMessage=handler.obtainMessage(68,(Integer)lastValue);
                    }
                else
                    {
                    // Outside pause mode, the values go to the report and a status text is posted.
                    writeInstantReport(this.response,outputFile,tempFile);
                    lastValue=context.getResources().getString(R.string.show_instantaneos);
                    lastMessage=handler.obtainMessage(0,(String)lastValue);
                    }
                handler.sendMessage(lastMessage);   //notificacion de para
                }
            }
        while (continuousInstant & paused & !commands.aborted);  //repeat if paused
        }

    /**
     * Reads the serial number and then the identifier, writing each reply that has 0xC4 at
     * offset+12 to the report. The identifier request is sent even after the serial read has
     * aborted.
     */
    public void readSerialAndBarcode() {
        if (debugMode&!paused) ReportWriter.appendText(tempFile,timestamp()+"***   GetDLMS Serial");
        this.response=sendRequest(commands.buildSerialRequest());
        if (this.response[offset+12]!=(byte)0xC4)
            {
            commands.aborted=true;  //salimos
            }
        else
            {
            writeSerialReport(this.response,outputFile,tempFile);
            }
        if (debugMode&!paused) ReportWriter.appendText(tempFile,timestamp()+"***   GetUNESA Barcode Identifier");
        this.response=sendRequest(commands.buildIdentifierRequest());
        if (this.response[offset+12]!=(byte)0xC4)
            {
            commands.aborted=true;
            if (!paused)
                {
                lastValue="X " +context.getResources().getString(R.string.cups);
                lastMessage=handler.obtainMessage(0,(String)lastValue);
                handler.sendMessage(lastMessage);
                }
            }
        else {
            writeIdentifierReport(this.response,outputFile,tempFile);
            if (!paused)
                {
                lastValue="✓ "+context.getResources().getString(R.string.cups);
                lastMessage=handler.obtainMessage(0,(String)lastValue);
                handler.sendMessage(lastMessage);
                }
            // Clearing the flag here means a failed serial read does not stop the session when the
            // identifier read succeeds.
            commands.aborted=false;
            }
        }

    /**
     * Runs the whole session at background priority. Report files and headers are set up only when
     * not paused. The download steps follow in a fixed order, and the session closes with message
     * 30 on success or 31 on abort.
     */
    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // Allows about 630 ms of polling per attempt in sendRequest, as traced at the field.
        waitLimit= 20;
        if (!paused)
            {
            SimpleDateFormat dateFormat;
            String fileName;
            // Pattern for the report name. When customerId is set, it is added after an
            // underscore.
            dateFormat = new SimpleDateFormat("yyyy_MM_dd@HH_mm");
            Date dateObject = new Date();
            fileName = dateFormat.format(dateObject);
            fileStamp=fileName;   //variable global
            tempFile=null;outputFile=null;
            outputFile=ReportWriter.createReportFile(context,commands.customerId!=null? fileName+"_"+commands.customerId: fileName);
            // A missing output file raises the abort flag. Message 45 is posted here and again
            // below, because the aborted check that follows also sees it.
            if (outputFile==null)
                {
                commands.aborted=true;
                lastMessage=handler.obtainMessage(45);
                handler.sendMessage(lastMessage);
                }
            if (debugMode)
                {
                // The debug log gets its own file, and failing to create it aborts as well.
                tempFile=ReportWriter.createReportFile(context,fileName+"temp");
                if (tempFile==null) commands.aborted=true;
                }
            if (commands.aborted)
                {
                lastMessage=handler.obtainMessage(45);
                handler.sendMessage(lastMessage);
                }
            else
                {
                if (debugMode)
                    {
                    dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    ReportWriter.appendText(tempFile,"Info Adicional \n"+dateFormat.format(dateObject)+"\nSonda : "+link.getDeviceName()+"\nDatos solicitados \n server addres "+commands.getCodeALabel()+" client addres "+commands.getCodeBLabel()+"\n dias "+commands.days);
                    }
                // The title written depends on static flags of MainMenuFragment. With neither flag
                // set, no title line is written.
                if (MainMenuFragment.premiumCalidad) { ReportWriter.writeToBoth(tempFile, outputFile, "Calidad de Suministro - SmartMeter Historics\nProtocolo PRIME\n");
                    }
                else
                    {
                    if (MainMenuFragment.demo2Days) { ReportWriter.writeToBoth(tempFile,outputFile,"Calidad de Suministro - SmartMeter Historics - MODO DEMO\nProtocolo PRIME\n"); }
                    }
                ReportWriter.writeToBoth(tempFile,outputFile,"Informacion obtenida a partir de la descarga de datos registrados en la memoria del contador\n");
                ReportWriter.writeToBoth(outputFile,tempFile,"Intervalo medido entre "+commands.primaryReading+" y "+commands.secondaryReading+"\n");
                if (commands.customerId!=null)
                    {
                    ReportWriter.writeToBoth(outputFile,tempFile,"Celda identificacion de cliente :;"+commands.customerId+"\n");
                    }
                }
            }
        //INICIO DEL PROCESO DE DESCARGA
        requestSnrm();
        // Association follows only a successful init.
        if (!commands.aborted)  requestAssociation();
        // Set by requestAssociation after a 0xD8 reply. Init and association are then sent once
        // more.
        if (reconnect)
            {
            requestSnrm();  //hacemos una reconexion intermedia
            if (!commands.aborted) requestAssociation();
            }
        //consultar datos basicos (serial y barcode)
        if (!commands.aborted & !paused) readSerialAndBarcode();
        // The steps below run only while the abort flag is down. Serial, clock, curve, closures
        // and events also need paused to be false, while instantaneous values run when instantMode
        // or paused is set.
        if (!commands.aborted & !paused) readClock();
        //curva de carga
        if (!commands.aborted & loadCurveEnabled&!paused) readLoadCurve();
        //telegramas de extraccion de cierres
        if (!commands.aborted &  closuresEnabled &!paused) readClosures();
        //captura de instantaneos
        if ((!commands.aborted & instantMode)|(!commands.aborted & paused)) readInstantaneous();
        //lectura de eventos
        if (!commands.aborted & eventsEnabled&!paused) readQualityEvents();
        //lanzamos la desconexion
        if (!commands.aborted) requestDisconnect();
        //FINAL del proceso de descarga
        if (!commands.aborted) {
            // The success text is posted only when not paused; message 30 or 31 goes out in both
            // cases.
            if (!paused)
                {
                lastValue="✓ " +"Final satisfactorio";
                lastMessage=handler.obtainMessage(0,(String)lastValue);
                handler.sendMessage(lastMessage);
                }
            lastMessage=handler.obtainMessage(30);
            }
        else {
            lastMessage=handler.obtainMessage(31);
            }
        handler.sendMessage(lastMessage);
        // cierre del informe
        if (!paused)
            {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dateObject = new Date();
            // The debug log footer records the error and frame counters.
            if (debugMode)
                {
                ReportWriter.appendText(tempFile,dateFormat.format(dateObject)+"\nInfo adicional\n\nSonda : "+link.getDeviceName()+"\nUsuario premium DLMS\nversion : 1.46");
                ReportWriter.appendText(tempFile,"** errores "+errorCount+" de "+frameCount+" registros **");
                }
            ReportWriter.writeToBoth(tempFile,outputFile,"\nFinal del documento\nGracias por usar Calidad de Suministro - SmartMeter Historics\nUn producto de Acme Metering");
            if (debugMode)
                {
                try
                    {
                    // The debug log is passed to ByteNibbles.archiveFiles in encrypt mode, writing
                    // into a new file named from fileStamp. The temp file is then deleted even if
                    // archiving threw an IOException.
                    File nuevo=ReportWriter.createReportFile(context,fileStamp+"debug");
                    ByteNibbles.archiveFiles(Cipher.ENCRYPT_MODE,"SMHistorics dfil",tempFile,nuevo);
                    }
                catch (IOException e) {e.printStackTrace(); }
                if (tempFile!=null) tempFile.delete();
                }
            // Offers the report named by ReportWriter.reportFile through a mail notification.
            DlmsFragment.showMailNotification(context,ReportWriter.reportFile);
            }
        }  //final de run

    } //final de clase
