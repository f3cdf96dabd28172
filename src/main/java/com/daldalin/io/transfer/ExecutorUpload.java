/*
 * Uploads a local file to the cloud in pieces, starting from the last piece the api says was
 * synchronized. upload registers the file through doSynchronizedFilePut, then walks the remaining
 * piece indexes, reading each piece from the FileStream and sending it as a PIECE_PUT on a new
 * output connection. A piece that fails is resent after waiting one connect timeout, until it is
 * accepted or the controller cancels; four protocol errors abort the whole upload instead.
 * Controller notifications are isolated in try blocks, so listener failures are ignored.
 */
package com.daldalin.io.transfer;

import com.daldalin.beans.packet.json.CloudFile;
import com.daldalin.beans.packet.json.CloudPiece;
import com.daldalin.io.APIException;
import com.daldalin.io.APIInterface;
import com.daldalin.io.AbstractTransfer;
import com.daldalin.io.connection.ConnectionStream;
import com.daldalin.io.internal.Context;
import com.daldalin.io.transfer.control.ControllerProgress;
import com.daldalin.io.transfer.control.ControllerTransfer;
import com.daldalin.io.transfer.stream.FileStream;

import java.io.IOException;

/** Upload Executor
 */
public class ExecutorUpload extends AbstractExecutor
{

  // --- Instance Variables

  private AbstractTransfer api;

  // --- Constructors

  /** Instantiates a new ExecutorUpload.
   *
   * @param api the api
   */
  public ExecutorUpload(AbstractTransfer api)
  {
    this.api = api;
  }

  // --- Methods

  /** Uploads a local entire file.
   * 
   * @param filePacket the representation of the file.
   * @param controller the controller
   * @return filePacket - the representation of the file.
   * @throws IOException Signals that an I/O exception has occurred.
   * @throws com.daldalin.io.APIException       the API exception
   */
  public CloudFile upload(CloudFile filePacket, ControllerTransfer controller) //
    throws IOException, APIException
  {
    // Checked before any stream or network work, so these failures reach the caller without
    // notifyStart, notifyError or notifyStop.
    if (filePacket.getFilepathAbsolute() == null) throw new NullPointerException("filepath cannot be null");
    if (filePacket.getFilename() == null) throw new NullPointerException("filename cannot be null");

    // Created outside the try so the finally block can close it whichever way the method ends.
    FileStream stream = new FileStream(filePacket, false);

    // -----

    try
    {
      // The api's reply replaces filePacket; its piece count and last-sync fields decide which
      // pieces are sent, and a failure here goes to notifyError without notifyStart.
      filePacket = api.doSynchronizedFilePut(filePacket);

      try
      {
        controller.notifyStart(filePacket);
      }
      catch (Throwable t)
      {}

      // ---

      int pieceStart = safe(filePacket.getLastSyncPieceStart(), 0);
      // Offset and index resume together, each falling back to 0 through safe; with 4 pieces and
      // last sync part 1, parts 1 to 3 are sent.
      int piecePart = safe(filePacket.getLastSyncPiecePart(), 0);

      for (; piecePart < filePacket.getFilePieces(); piecePart++)
      {
        // A cancel ends the loop and the method returns the packet without error.
        if (controller.isToCancel(filePacket) == true) break;

        CloudPiece piecePacket = getCloudPiece(filePacket, stream, pieceStart, piecePart);

        boolean completed = false;

        // Retries the current piece; if cancelled mid-retry, the piece is skipped and the next
        // for-loop check breaks out.
        while (completed == false && controller.isToCancel(filePacket) == false)
        {
          // -----

          try
          {
            ConnectionStream conn = api.newStreamOut();

            api.doAuthenticated(conn, piecePacket, APIInterface.PIECE_PUT);

            // ---

            pieceStart += piecePacket.getPieceSize();

            // Built only after a successful PUT, so the reported figures describe an accepted
            // piece; pieceStart already points past it.
            ControllerProgress progress = new ControllerProgress();
            progress.setPieceSize(piecePacket.getPieceSize());
            progress.setPiecePart(piecePacket.getPiecePart());
            progress.setPieceStart(piecePacket.getPieceStart());
            progress.setFilePieces(filePacket.getFilePieces());
            progress.setFileSize(filePacket.getFileSize());
            progress.merge(conn);

            try
            {
              controller.notifyProgress(filePacket, progress);
            }
            catch (Throwable t)
            {}

            completed = true;

            // ---

          } catch (APIException e)
          {
            // -----

            switch (e.getProtocol())
            {
              // -----

              case NOT_AVAILABLE_SPACE:
              case FILE_DOESTN_EXIST:
              case PIECE_ALREADY_EXIST:
              // Treated as unrecoverable: rethrowing leaves the retry loop, and the outer handler
              // calls notifyError and passes the exception on.
              case CRC32_MATCH_FAILED:
              {
                throw e;
              }

              // -----

              default:
              {
                // Other protocol errors are retried after the pause below.
                break;
              }
            }

            // ---

            try
            {
              Thread.sleep(Context.getTimeoutConnect());
            }
            catch (Throwable t)
            {}

            // ---

            try
            {
              controller.notifyRetry(filePacket, piecePacket);
            }
            catch (Throwable t)
            {}

          } catch (Throwable t)
          {
            // Every other failure, an IOException while sending included, is retried in the same
            // way with no attempt limit.
            try
            {
              Thread.sleep(Context.getTimeoutConnect());
            } catch (Throwable st)
            {}

            // ---

            try
            {
              controller.notifyRetry(filePacket, piecePacket);
            } catch (Throwable st)
            {}
          }

          // ---

        }
      }
    } catch (APIException e)
    {
      try
      {
        controller.notifyError(filePacket, e);
      }
      catch (Throwable t)
      {}

      // ---

      throw e;
    } catch (IOException e)
    {
      try
      {
        controller.notifyError(filePacket, e);
      }
      catch (Throwable t)
      {}

      // ---

      throw e;
    } catch (Throwable t)
    {
      // Failures of any other type are reported and then turned into an IOException holding only
      // the original message.
      try
      {
        controller.notifyError(filePacket, t);
      } catch (Throwable st)
      {}

      // ---

      throw new IOException("unknown error: " + t.getMessage());
    }
    finally
    {
      try
      {
        stream.close();
      }
      catch (Throwable t)
      {}

      try
      {
        // Called last on every path, after the stream is closed.
        controller.notifyStop(filePacket);
      }
      catch (Throwable t)
      {}
    }

    // -----

    return filePacket;
  }

}
