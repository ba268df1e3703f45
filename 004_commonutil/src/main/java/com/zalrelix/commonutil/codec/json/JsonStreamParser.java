package com.zalrelix.commonutil.codec.json;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedList;

/**
 * State machine that turns tokens into handler callbacks. The stack holds the states of the open
 * containers, top first. A callback that returns false stops parsing but keeps state and stack, so
 * a later partial call resumes from the same point.
 */
final class JsonStreamParser {
   /** parser state enumerations */
   public static final int START = 0, AFTER_ROOT = 1, IN_OBJECT = 2, IN_ARRAY = 3, AFTER_KEY = 4, AFTER_ENTRY = 5, DONE = 6, ERROR = -1;

   /** the stream tokenizer */
   private JsonTokenizer tokenizer = new JsonTokenizer((Reader)null);

   /** the current token */
   private JsonToken token = null;

   /** the parser state */
   private int state = START;

   /** the state stack */
   private LinkedList<Integer> stack;

   /** returns the state on top of the given stack, or the error state if the stack is empty. */
   private int topState (LinkedList<Integer> stack) {
      // An empty stack yields ERROR, so popping past the root ends in the error state instead of
      // failing on getFirst.
      return (stack.size() == 0) ? ERROR : stack.getFirst();
   }

   /** resets this parser. */
   public void reset () {
      token = null;
      state = START;
      // A null stack tells the next partial parse to set the reader again and start with a fresh
      // stack.
      stack = null;
   }

   /** sets a new input object. This will reset the parser. */
   public void setReader (Reader reader) {
      tokenizer.setReader(reader);
      reset();
   }

   /** returns the current character position within the input stream */
   public int getPosition () {
      return tokenizer.getPosition();
   }

   /**
    * jumps to the next token in the input stream.
    * @throws JsonExceptionParse if a parser error occured
    * @throws IOException if an input exception occured
    */
   private void nextToken () throws JsonExceptionParse, IOException {
      token = tokenizer.nextToken();
      if (token == null) {
         // End of input becomes a token of kind -1 instead of null. This lets the loop condition
         // and the AFTER_ROOT check read token.kind directly.
         token = new JsonToken(-1, null);
      }
   }

   /**
    * parses input during a SAX-style pass operation.
    * @param reader the <code>Reader</code> object to parse from
    * @param handler the callback handler
    * @throws IOException if an input exception occured
    * @throws JsonExceptionParse if a parser error occured
    * @throws JsonExceptionInterpret if an error occured in the callback class
    */
   public void parse (Reader reader, JsonHandlerBase handler) throws IOException, JsonExceptionParse, JsonExceptionInterpret {
      parse(reader, handler, false);
   }

   /**
    * parses a part of the input during a SAX-style pass operation.
    * @param reader the <code>Reader</code> object to parse from
    * @param handler the callback handler
    * @param partial if only partial data is being given
    * @throws IOException if an input exception occured
    * @throws JsonExceptionParse if a parser error occured
    * @throws JsonExceptionInterpret if an error occured in the callback class
    */
   public void parse (Reader reader, JsonHandlerBase handler, boolean partial) throws IOException, JsonExceptionParse, JsonExceptionInterpret {
      // in partial mode, the state of a previous call is continued
      if (partial == false) {
         // A non-partial parse always restarts. A partial parse restarts only when no stack exists
         // yet.
         setReader(reader);
         stack = new LinkedList<Integer>();
      } else if (stack == null) {
         setReader(reader);
         stack = new LinkedList<Integer>();
      }
      // local reference to the stack
      LinkedList<Integer> stack = this.stack;

      // Every failure below sets state to ERROR before rethrowing, so a later partial call fails
      // at once in the ERROR case.
      try {
         do {
            switch (state) {
            case ERROR:
               // A parser left in ERROR keeps rejecting input until reset or setReader is called.
               throw new JsonExceptionParse(getPosition(), token);
            case START:
               handler.startJSONInt();
               nextToken();
               // Token kinds as used in this method: 0 value, 1 begin object, 2 end object, 3
               // begin array, 4 end array, 5 comma, 6 colon, -1 end of input.
               switch (token.kind) {
               case 0: {  // value
                  state = AFTER_ROOT;
                  stack.addFirst(state);
                  if (handler.primitiveInt(token.value) == false) {
                     return;
                  }
                  break;
               }
               case 1: {  // begin object
                  state = IN_OBJECT;
                  stack.addFirst(state);
                  if (handler.startObjectInt() == false) {
                     return;
                  }
                  break;
               }
               case 3: {  // begin array
                  state = IN_ARRAY;
                  stack.addFirst(state);
                  if (handler.startArrayInt() == false) {
                     return;
                  }
                  break;
               }
               default: {
                  state = ERROR;
               }
               }
               break;
            case AFTER_ROOT:
               nextToken();
               // Only end of input may follow the root. A second value, for example, is an error.
               if (token.kind == -1) {  // end of input
                  handler.endJSONInt();
                  state = DONE;
                  return;
               }
               state = ERROR;
               throw new JsonExceptionParse(getPosition(), token);
            case IN_OBJECT:
               nextToken();
               switch (token.kind) {
               case 0: {  // value, must be the entry key
                  // Object keys must be strings. Any other value in key position sets ERROR.
                  if (token.value instanceof String) {
                     String key = (String)token.value;
                     state = AFTER_KEY;
                     stack.addFirst(state);
                     if (handler.startObjectEntry(key) == false) {
                        return;
                     }
                  }
                  else {
                     state = ERROR;
                  }
                  break;
               }
               case 2: {  // end object
                  // Closing a nested object pops it and resumes the enclosing state. Closing the
                  // root (stack size 1) leaves the stack alone and moves to AFTER_ROOT.
                  if (stack.size() > 1) {
                     stack.removeFirst();
                     state = topState(stack);
                  }
                  else {
                     state = AFTER_ROOT;
                  }
                  if (handler.endObjectInt() == false) {
                     return;
                  }
                  break;
               }
               // Commas carry no state. They are consumed and the loop reads the next token.
               case 5: {  // comma
                  break;
               }
               default: {
                  state = ERROR;
               }
               }
               break;
            case IN_ARRAY:
               nextToken();
               switch (token.kind) {
               case 0: {  // value
                  if (handler.primitiveInt(token.value) == false) {
                     return;
                  }
                  break;
               }
               case 1: {  // begin object
                  state = IN_OBJECT;
                  stack.addFirst(state);
                  if (handler.startObjectInt() == false) {
                     return;
                  }
                  break;
               }
               case 3: {  // begin array
                  state = IN_ARRAY;
                  stack.addFirst(state);
                  if (handler.startArrayInt() == false) {
                     return;
                  }
                  break;
               }
               case 4: {  // end array
                  if (stack.size() > 1) {
                     stack.removeFirst();
                     state = topState(stack);
                  }
                  else {
                     state = AFTER_ROOT;
                  }
                  if (handler.endArrayInt() == false) {
                     return;
                  }
                  break;
               }
               case 5: {  // comma
                  break;
               }
               default: {
                  state = ERROR;
               }
               }
               break;
            case AFTER_KEY:
               nextToken();
               switch (token.kind) {
               case 0: {  // value
                  // A primitive value ends the entry at once: AFTER_KEY is popped, the enclosing
                  // object state resumes, then the value and the entry end are reported.
                  stack.removeFirst();
                  state = topState(stack);
                  if (handler.primitiveInt(token.value) == false) {
                     return;
                  }
                  if (handler.endObjectEntry() == false) {
                     return;
                  }
                  break;
               }
               case 1: {  // begin object
                  // For a container value, AFTER_KEY is replaced by AFTER_ENTRY. When the
                  // container closes, topState yields AFTER_ENTRY, which reports the entry end.
                  stack.removeFirst();
                  stack.addFirst(AFTER_ENTRY);
                  state = IN_OBJECT;
                  stack.addFirst(state);
                  if (handler.startObjectInt() == false) {
                     return;
                  }
                  break;
               }
               case 3: {  // begin array
                  stack.removeFirst();
                  stack.addFirst(AFTER_ENTRY);
                  state = IN_ARRAY;
                  stack.addFirst(state);
                  if (handler.startArrayInt() == false) {
                     return;
                  }
                  break;
               }
               // The colon is consumed. The state stays AFTER_KEY until the value arrives.
               case 6: {  // colon
                  break;
               }
               default: {
                  state = ERROR;
               }
               }
               break;
            case AFTER_ENTRY:
               // Reads no token. It only pops itself and reports the entry end, so the loop
               // condition still sees the container's closing token.
               stack.removeFirst();
               state = topState(stack);
               if (handler.endObjectEntry() == false) {
                  return;
               }
               break;
            case DONE:
               return;
            }
            if (state == ERROR) {
               throw new JsonExceptionParse(getPosition(), token);
            }
         }
         while (token.kind != -1);  // iterate until end token
      }
      catch (IOException ex) {
         state = ERROR;
         throw ex;
      }
      catch (JsonExceptionParse ex) {
         state = ERROR;
         throw ex;
      }
      catch (RuntimeException ex) {
         state = ERROR;
         throw ex;
      }
      catch (Error ex) {
         state = ERROR;
         throw ex;
      }
      // Leaving the loop any other way than the AFTER_ROOT return counts as a parse error.
      state = ERROR;
      throw new JsonExceptionParse(getPosition(), token);
   }

}
