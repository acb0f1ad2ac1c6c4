/*
 * Builds the body of a request that updates the current user. Each setter fills a field of one
 * nested user object. That object is all that gets written, whether the entity is
 * Java-externalized or turned into JSON by Jackson, and Jackson writes its birthdate as a plain
 * date. Equality, hashing and toString also look only at that object.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class PutMeRequestEntity implements Externalizable {
    private PutMeUserJSON user;

    /**
     * Externalization needs this public no-arg constructor; readExternal then replaces the fresh
     * user object with the one read from the stream.
     */
    public PutMeRequestEntity() {
        this.user = new PutMeUserJSON();
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        this.user = (PutMeUserJSON) input.readObject();
    }

    /**
     * The user object is the whole serialized state, so readExternal must read back exactly one
     * object.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeObject(this.user);
    }

    public PutMeUserJSON getUser() {
        return this.user;
    }

    public void setBirthdate(Date birthdate) {
        this.user.birthdate = birthdate;
    }

    public void setDisplayName(String displayName) {
        this.user.display_name = displayName;
    }

    public void setRealName(String realName) {
        this.user.name = realName;
    }

    public void setUsername(String username) {
        this.user.username = username;
    }

    public void setGender(String gender) {
        this.user.gender = gender;
    }

    public void setEmail(String email) {
        this.user.email = email;
    }

    /**
     * Gives 31 when user is null, otherwise 31 plus the user's hash, in line with equals, which
     * also compares only user.
     */
    public int hashCode() {
        return (31 * 1) + (this.user == null ? 0 : this.user.hashCode());
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PutMeRequestEntity other = (PutMeRequestEntity) obj;
        if (this.user == null) {
            if (other.user != null) {
                return false;
            }
        } else if (!this.user.equals(other.user)) {
            return false;
        }
        return true;
    }

    public String toString() {
        return "PutMeRequestEntity [user=" + this.user + "]";
    }

    /**
     * The public field names serve as the JSON keys, and the private constructor leaves the
     * enclosing entity as the only creator.
     */
    private static class PutMeUserJSON implements Serializable {
        private static final long serialVersionUID = 4662877846800871780L;
        public Date birthdate;
        public String display_name;
        public String email;
        public String gender;
        public String name;
        public String username;

        private static final class GGDateTimeSerializer extends JsonSerializer<Date> {
            private GGDateTimeSerializer() {
            }

            public void serialize(Date date, JsonGenerator generator, SerializerProvider provider) throws IOException {
                // A set date is written as year, month and day joined by hyphens, with the US
                // locale so digits do not follow the device locale; a null date becomes the text
                // "null".
                if (date != null) {
                    generator.writeString(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date));
                } else {
                    generator.writeString("null");
                }
            }
        }

        private PutMeUserJSON() {
        }

        /**
         * This annotation makes Jackson send the birthdate property through GGDateTimeSerializer.
         */
        @JsonSerialize(
                using = GGDateTimeSerializer.class)
        public Date getBirthdate() {
            return this.birthdate;
        }
    }
}
