/*
 * Hides passwords, logins, e-mail addresses and msisdn or phone values in log text and JSON
 * strings. maskJson masks the password, then the login, then the msisdn; maskText masks the
 * password, then e-mails, the msisdn and finally free-standing phone numbers. Field masking rests
 * on maskField, which finds the first quoted key, reads the quoted value after it and hands it to
 * a Masker. Each step handles only the first match it finds, but its replace() swaps every copy of
 * that matched value in the string.
 */
package pl.prinodex.cpgo.Utils.helpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.prinodex.cpgo.Common.AppLog;

public class MaskingUtils
{
    /**
     * MASK replaces whole passwords and follows the kept prefix of phone numbers; EMAIL_MASK
     * replaces everything from the @ on.
     */
    public static String MASK = "******";
    public static String EMAIL_MASK = "@...";

    public static String maskJson(String json)
    {
        return maskJsonMsisdn(maskJsonLogin(maskJsonPassword(json)));
    }

    public static String maskText(String text)
    {
        return maskPhoneNumbers(maskTextMsisdn(maskEmails(maskTextPassword(text))));
    }

    public static String maskJsonLogin(String json)
    {
        // JSON login values keep the part before @ and lose the domain.
        return maskField(json, "login", "\"", ":", new Masker()
        {
            @Override
            public String mask(String s)
            {
                return maskEmail(s);
            }
        });
    }

    public static String maskJsonPassword(String json)
    {
        return maskField(json, "password", "\"", ":", new Masker()
        {
            @Override
            public String mask(String s)
            {
                return MASK;
            }
        });
    }

    public static String maskTextPassword(String text)
    {
        // The text form uses single quotes and a colon plus space, as in 'password': 'secret'.
        return maskField(text, "password", "'", ": ", new Masker()
        {
            @Override
            public String mask(String s)
            {
                return MASK;
            }
        });
    }

    public static String maskTextMsisdn(String text)
    {
        return maskField(text, "msisdn", "'", ": ", new Masker()
        {
            @Override
            public String mask(String s)
            {
                return maskPhone(s);
            }
        });
    }

    public static String maskEmails(String text)
    {
        try
        {
            String emailRegex = "[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+";

            Pattern pattern = Pattern.compile(emailRegex);

            Matcher matcher = pattern.matcher(text);

            // Only the first address the pattern finds is masked, though all its copies in the
            // text are replaced.
            if (matcher.find())
            {
                String foundEmail = matcher.group();
                return text.replace(foundEmail, maskEmail(foundEmail));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return text;
    }

    public static String maskPhoneNumbers(String text)
    {
        try
        {
            String phone = findPhoneNumber(text);
            if (phone != null)
            {
                return text.replace(phone, maskPhone(phone));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return text;
    }

    public static String findPhoneNumber(String source)
    {
        if (source == null)
            return null;

        String sPlusYear = "48";
        // The first occurrence of 48 is used; the text must reach at least one character past the
        // eleven taken, so a match at index 4 needs a length of 16.
        int sPlusyear_index = source.indexOf(sPlusYear);

        if (sPlusyear_index < 0 || (source.length() < sPlusyear_index + 12))
            return null;
        else
        {
            String msisdn = source.substring(sPlusyear_index, sPlusyear_index + 11);
            // Numeric here means Double.parseDouble accepts the eleven characters.
            if (isNumeric(msisdn))
                return msisdn;
        }
        return null;
    }

    private static boolean isNumeric(String str)
    {
        try
        {
            double number = Double.parseDouble(str);
        } catch (NumberFormatException e)
        {
            return false;
        }
        return true;
    }

    public static String maskJsonMsisdn(String json)
    {
        return maskField(json, "msisdn", "\"", ":", new Masker()
        {
            @Override
            public String mask(String s)
            {
                return maskPhone(s);
            }
        });
    }

    private interface Masker
    {
        public String mask(String s);
    }

    public static String maskField(String source, String field, String marks, String nextChar, Masker masker)
    {
        try
        {
            if (source != null && masker != null)
            {
                // E.g. field password, double-quote marks and a colon give the query "password":
                // to search for.
                String searchQuery = marks + field + marks + nextChar;
                int index = source.indexOf(searchQuery);

                if (index < 0)
                    return source;
                else
                {
                    // The extra 1 skips the opening mark of the value: in {"password":"abc"}
                    // reading starts at a, and the next double quote ends it, giving abc.
                    index += searchQuery.length() + 1;
                    String temp_s = source.substring(index);
                    int if2 = temp_s.indexOf(marks);
                    String text_to_mask = source.substring(index, if2 + index);
                    // Empty and single-space values are left unmasked.
                    if (text_to_mask != null && !"".equals(text_to_mask) && !" ".equals(text_to_mask))
                    {
                        String masked_text = masker.mask(text_to_mask);
                        // replace() swaps every copy of the value in the whole source, not only
                        // the one after the key.
                        return source.replace(text_to_mask, masked_text);
                    }
                    return source;
                }
            } else
                return "query_or_operator_null";
        } catch (Exception e)
        {
            // On any exception the result is this marker plus the stack trace, not the source; a
            // null source or masker returns its own fixed marker.
            return "REQUEST_NULL_QUERY_MASK_EXCEPTION: " + AppLog.getStackTrace(e);
        }
    }

    public static String maskEmail(String s)
    {
        if (s == null)
            return "email_null_ex";

        int index = s.indexOf("@");

        if (index < 0)
            return s;

        String output = s.substring(0, index);
        return output + EMAIL_MASK;
    }

    public static String maskPhone(String s)
    {
        if (s == null)
            return "phone_nmbr_null";

        String sPlusYear = "48";
        int sPlusyear_index = s.indexOf(sPlusYear);

        // Values starting with 48 keep five characters, e.g. 48123456789 becomes 48123******;
        // other values keep three; values shorter than that stay as they are.
        if (sPlusyear_index == 0)
        {
            if (s.length() >= 5)
            {
                String output = s.substring(0, 5);
                return output + MASK;
            } else
                return s;
        } else
        {
            if (s.length() >= 3)
            {
                String output = s.substring(0, 3);
                return output + MASK;
            } else
                return s;
        }
    }
}
