/*
 * Holds one error as an ordered JSON object with code, message, level, description and more_info
 * keys, each read and written as a String through its getter and setter. The constructor stores
 * the message first, so message is always the first key inserted and the others follow in the
 * order their setters are called. JSONErrors collects instances of this class in its errors array.
 */
package com.ibm.spss.textanalytics.catbuilder.json;

import com.ibm.json.java.OrderedJSONObject;

import java.io.IOException;

/**
 * A class for handling JSON errors.
 *
 */
public class JSONError extends OrderedJSONObject {

        static final String JSON_CODE_ATTRIBUTE = "code";
        static final String JSON_MESSAGE_ATTRIBUTE = "message";
        static final String JSON_LEVEL_ATTRIBUTE = "level";
        static final String JSON_DESCRIPTION_ATTRIBUTE = "description";
        static final String JSON_MORE_INFO_ATTRIBUTE = "more_info";

        public JSONError(String message){
                this.setMessage(message);
        }

        public String getCode(){
                return (String) this.get(JSON_CODE_ATTRIBUTE);
        }
        public void setCode(String val){
                this.put(JSON_CODE_ATTRIBUTE, val);
        }

        public String getMessage(){
                return (String) this.get(JSON_MESSAGE_ATTRIBUTE);
        }
        public void setMessage(String val){
                this.put(JSON_MESSAGE_ATTRIBUTE, val);
        }

        public String getLevel(){
                return (String) this.get(JSON_LEVEL_ATTRIBUTE);
        }
        public void setLevel(String val){
                this.put(JSON_LEVEL_ATTRIBUTE, val);
        }

        public String getDescription(){
                return (String) this.get(JSON_DESCRIPTION_ATTRIBUTE);
        }
        public void setDescription(String val){
                this.put(JSON_DESCRIPTION_ATTRIBUTE, val);
        }

        public String getMoreInfo(){
                return (String) this.get(JSON_MORE_INFO_ATTRIBUTE);
        }
        public void setMoreInfo(String val){
                this.put(JSON_MORE_INFO_ATTRIBUTE, val);
        }

        /**
         * Returns a "pretty-print'ed" version of this JSONError instance.
         * @return A "pretty-print'ed" version of this JSONError instance.
         */
        public String prettyPrint() {
			// serialize(true) renders the whole object as text; if it throws IOException the stack
			// trace is printed and an empty string is returned instead.
			try {
				return this.serialize(true);
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}

        }
}
