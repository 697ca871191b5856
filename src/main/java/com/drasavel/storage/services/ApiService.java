/*
 * Wraps each backend action used here (sign-in, registration, account edits, unit balances and
 * payments, locations, move-in and move-out, keypad opening, uploads) as a static call on the
 * shared DrasaVelApiService instance. Every method builds an endpoint path and either a JSON body
 * or a query map, picks the request verb, and passes an anonymous DrasaVelServiceResponseListener.
 * That listener's onResponse usually reads the reply's "data" object or array and hands the
 * relevant part to a model factory, while onError forwards the ANError. The class holds no fields,
 * so calls share no state here and need no set order.
 */
package com.drasavel.storage.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.androidnetworking.error.ANError;
import com.drasavel.storage.models.Balance;
import com.drasavel.storage.models.Customer;
import com.drasavel.storage.models.Insurance;
import com.drasavel.storage.models.Keypad;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.models.MoveInCost;
import com.drasavel.storage.models.OpenGateResponse;
import com.drasavel.storage.models.PaymentResponse;
import com.drasavel.storage.models.RentResponse;
import com.drasavel.storage.models.ServiceData;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.models.UnitType;
import com.drasavel.storage.models.User;
import com.drasavel.storage.utils.DateDisplayUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static wrappers that build request bodies, call DrasaVelApiService, and turn replies into
 * model objects. Each listener gets exactly one call. An ANError means the request itself failed.
 * A null result with a null error means the service answered but the reply lacked the expected
 * keys. Building a body catches JSONException and only prints it, so the request still goes out
 * with whatever keys were set before the failure.
 */
public class ApiService {

    public interface JSONObjectResponseListener { void onResponse(@Nullable JSONObject json, @Nullable ANError error); }

    /**
     * The Boolean is filled with the update-required flag the service hands to onResponse. Error
     * paths pass false.
     */
    public interface CustomerResponseListener { void onResponse(@Nullable Customer customer, @Nullable ANError error, @Nullable Boolean updateRequired); }
    /**
     * Both location callbacks forward the service's update-required flag only when a reply parses.
     * A parse failure and a request failure both pass false.
     */
    public interface LocationResponseListener { void onResponse(@Nullable Location location, @Nullable ANError error, @Nullable Boolean updateRequired); }
    public interface LocationsResponseListener { void onResponse(@Nullable ArrayList<Location> locations, @Nullable ANError error, @Nullable Boolean updateRequired); }

    public interface UserResponseListener { void onResponse(@Nullable User user, @Nullable ANError error);}
    public interface BalanceResponseListener { void onResponse(@Nullable Balance balance, @Nullable ANError error); }
    public interface PaymentResponseListener { void onResponse(@Nullable PaymentResponse paymentResponse, @Nullable ANError error); }
    /**
     * errors comes from one of two places: the reply's data.errors array when the request is
     * answered, or the service's own error list when it fails. supportUrl and supportTitle are set
     * only alongside the first case and are null otherwise.
     */
    public interface RegisterResponseListener { void onResponse(@Nullable User user, @Nullable ArrayList<String> errors, @Nullable String supportUrl, @Nullable String supportTitle, @Nullable ANError error); }
    public interface InsurancesResponseListener { void onResponse(@Nullable ArrayList<Insurance> insurances, @Nullable ANError error); }
    public interface UnitTypesResponseListener { void onResponse(@Nullable ArrayList<UnitType> types, @Nullable ANError error); }
    public interface UnitsResponseListener { void onResponse(@Nullable ArrayList<Unit> units, @Nullable ANError error); }
    public interface KeypadsResponseListener { void onResponse(@Nullable ArrayList<Keypad> keypads, @Nullable ANError error); }
    public interface OpenGateResponseListener { void onResponse(@Nullable OpenGateResponse openGateResponse, @Nullable ANError error); }
    public interface StatesResponseListener { void onResponse(@Nullable ArrayList<String> states, @Nullable ANError error); }
    public interface MoveInCostsResponseListener { void onResponse(@Nullable ArrayList<MoveInCost> moveInCosts, @Nullable ANError error); }
    public interface RentResponseListener { void onResponse(@Nullable RentResponse rentResponse, @Nullable ANError error); }
    public interface ServiceDataResponseListener { void onResponse(@Nullable ServiceData serviceData, @Nullable ANError error); }
    /**
     * A failed call reports false from verifyEmail, forgotPassword and updateUserAccount, but null
     * from deleteUserUnit, moveOut, uploadContract, uploadLicense and reportIssue, so callers
     * should treat null as failure too.
     */
    public interface SuccessResponseListener { void onResponse(@Nullable Boolean success, @Nullable ANError error); }
      /**
       * Sends {"user": {"email", "password"}} by POST to "login" and expects the signed-in user at
       * data.user. A missing level makes getJSONObject throw JSONException, which lands in the
       * catch as (null, null).
       */
      public static void login(String email, String password, @NonNull final UserResponseListener listener) {
        JSONObject body = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            user.put("email", email);
            user.put("password", password);
            body.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DrasaVelApiService.getInstance().postRequest("login", body, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    JSONObject jsonUser = data.getJSONObject("user");
                    final User user = User.createUser(jsonUser);

                    listener.onResponse(user, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                // Only the ANError reaches the caller here; the service's list of error strings is
                // dropped, unlike in register.
                listener.onResponse(null, error);
            }
        });
    }

    /**
     * Uses the same user envelope as login, with an optional "unit" object added beside it when
     * unitData is non-null. The reply must still carry data.user even when it also reports errors,
     * and the user is passed on together with any error list.
     */
    public static void register(String email, String password, JSONObject unitData, @NonNull final RegisterResponseListener listener) {
        JSONObject body = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            user.put("email", email);
            user.put("password", password);
            body.put("user", user);
            if (unitData != null) body.put("unit", unitData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DrasaVelApiService.getInstance().postRequest("register", body, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    JSONObject jsonUser = data.getJSONObject("user");
                    final User user = User.createUser(jsonUser);

                    ArrayList<String> errorArray = null;
                    String supportUrl = null;
                    String supportTitle = null;
                    // When data holds an "errors" array, "url" and "help_title" are read too and
                    // are required. If either is missing, getString throws and the catch reports
                    // all nulls, discarding the user already parsed. Each array element is
                    // stringified, so [3, "x"] becomes "3" and "x".
                    if (data.has("errors")) {
                        JSONArray jsonErrors = data.getJSONArray("errors");
                        errorArray = new ArrayList<>();
                        for(int i = 0; i < jsonErrors.length(); i++) {
                            errorArray.add(jsonErrors.get(i).toString());
                        }
                        supportUrl = data.getString("url");
                        supportTitle = data.getString("help_title");
                    }

                    listener.onResponse(user, errorArray, supportUrl, supportTitle, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null, null, null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                // Here the service's error strings go to the caller along with the ANError, so a
                // rejected registration can still show its messages.
                listener.onResponse(null, errors, null, null, error);
            }
        });
    }

    /**
     * GETs "user" with no query map and rebuilds the user from the reply's data.user.
     */
    public static void getUser(User user, @NonNull final UserResponseListener listener) {
        String endpoint = "user";
        DrasaVelApiService.getInstance().getRequest(endpoint, null, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    JSONObject jsonUser = data.getJSONObject("user");
                    final User user = User.createUser(jsonUser);

                    listener.onResponse(user, null);

                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }
        });
    }

    /**
     * Posts {"user": {"verify_token": token}} to "verify". The result is the active field of the
     * user parsed from data.user, so the caller learns whether the returned account is active, not
     * merely that the request was answered.
     */
    public static void verifyEmail(String token, @NonNull final SuccessResponseListener listener) {
        JSONObject body = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            user.put("verify_token", token);
            body.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DrasaVelApiService.getInstance().postRequest("verify", body, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    JSONObject jsonUser = data.getJSONObject("user");
                    final User user = User.createUser(jsonUser);

                    listener.onResponse(user.active, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure reports false, the same as a request failure.
                    listener.onResponse(false, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(false, error);
            }
        });
    }

    /**
     * Posts only the email inside the user envelope to "password". The outcome is the top-level
     * "success" boolean, not one nested under "data" as in deleteUserUnit.
     */
    public static void forgotPassword(String email, @NonNull final SuccessResponseListener listener) {
        JSONObject body = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            user.put("email", email);
            body.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DrasaVelApiService.getInstance().postRequest("password", body, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    boolean success = json.getBoolean("success");
                    listener.onResponse(success, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(false, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(false, error);
            }
        });
    }

    /**
     * The caller's map becomes the whole PUT body for "user", with no "user" envelope added here,
     * so its keys must already match what the service expects. Success means the reply holds a
     * "data" object. When it does not, getJSONObject throws and the catch reports false.
     */
    public static void updateUserAccount(HashMap<String, Object> body, @NonNull final SuccessResponseListener listener) {
        DrasaVelApiService.getInstance().putRequest("user", new JSONObject(body), new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    JSONObject data = json.getJSONObject("data");

                    listener.onResponse(data != null, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(false, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(false, error);
            }
        });
    }

  /**
   * unit.id is read before any request, so a null unit throws in the caller and no callback runs.
   * The path is formatted with %s: id 42 gives "units/42/payment", the same path postPayment posts
   * to.
   */
  public static void getUnitBalance(Unit unit, @NonNull final BalanceResponseListener listener) {
        String endpoint = String.format("units/%s/payment", unit.id);
        DrasaVelApiService.getInstance().getRequest(endpoint, null, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    JSONObject jsonBalance = data.getJSONObject("balance");
                    Balance balance = Balance.createInstance(jsonBalance);

                    listener.onResponse(balance, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }
        });
    }

    /**
     * Posts the caller's body unchanged to the unit's payment path and parses data.payment into a
     * PaymentResponse. The caller sets the body's layout.
     */
    public static void postPayment(Unit unit, JSONObject body, @NonNull final PaymentResponseListener listener) {
        String endpoint = String.format("units/%s/payment", unit.id);
        DrasaVelApiService.getInstance().postRequest(endpoint, body, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    JSONObject jsonPayment = data.getJSONObject("payment");
                    PaymentResponse payment = PaymentResponse.createInstance(jsonPayment);

                    listener.onResponse(payment, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }
        });
    }
    /**
     * customerId is formatted straight into the path, so "7" gives "customers/7" and a null id
     * gives "customers/null". The whole data object, not a nested key, is handed to
     * Customer.createCustomer.
     */
    public static void getCustomer(String customerId,  @NonNull final CustomerResponseListener listener) {
        String endpoint = String.format("customers/%s", customerId);
        DrasaVelApiService.getInstance().getRequest(endpoint, null, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    Customer customer = Customer.createCustomer(data);

                    listener.onResponse(customer, null, updateRequired);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a parse failure this keeps the update-required flag, while getLocations
                    // and getLocation report false in the same case.
                    listener.onResponse(null, null, updateRequired);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error, false);
            }
        });
    }

    /**
     * Only non-null arguments become query filters. With state "TX" and the others null, the map
     * holds just filter[state]=TX. With all three null, an empty map is still passed rather than
     * null.
     */
    public static void getLocations(String customerId, String state, String zipCode, @NonNull final LocationsResponseListener listener) {
        HashMap<String, String> params = new HashMap<>();
        if (customerId != null) params.put("filter[c][customer_id]", customerId);
        if (state != null) params.put("filter[state]", state);
        if (zipCode != null) params.put("filter[zip]", zipCode);

        DrasaVelApiService.getInstance().getRequest("locations", params, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    // Unlike most replies here, "data" is itself the array of locations, so
                    // getJSONArray throws if the service returns an object there.
                    JSONArray data = json.getJSONArray("data");
                    ArrayList<Location> locations = Location.createLocations(data);

                    listener.onResponse(locations, null, updateRequired);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null, false);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error, false);
            }
        });
    }

    /**
     * The path is built by concatenation, so a null id yields "locations/null". The data object is
     * parsed as a single location.
     */
    public static void getLocation(String locationId,  @NonNull final LocationResponseListener listener) {
        String endpoint = "locations/" + locationId;
        DrasaVelApiService.getInstance().getRequest(endpoint, null, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    Location location = Location.createLocation(data);

                    listener.onResponse(location, null, updateRequired);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null, false);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error, false);
            }
        });
    }
    /**
     * Reads the list from data.insurances. If "data" or that key is missing, the caller gets
     * (null, null) rather than an empty list.
     */
    public static void getInsurances(@NonNull final InsurancesResponseListener listener) {
        DrasaVelApiService.getInstance().getRequest("insurances", null, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    JSONArray jsonIntsurances = data.getJSONArray("insurances");
                    ArrayList<Insurance> insurances = Insurance.createInsurances(jsonIntsurances);

                    listener.onResponse(insurances, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }
        });
    }

    /**
     * The query map is passed through as given, possibly null, and only data.move_in_cost is
     * parsed into MoveInCost items.
     */
    public static void getMoveInCosts(Unit unit, HashMap<String, String> params, @NonNull final MoveInCostsResponseListener listener) {
        String endpoint = "units/move_in_cost";
        DrasaVelApiService.getInstance().getRequest(endpoint, params, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    JSONArray jsonCosts = data.getJSONArray("move_in_cost");
                    ArrayList<MoveInCost> costs = MoveInCost.createCosts(jsonCosts);

                    listener.onResponse(costs, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }
        });
    }

    /**
     * Follows the same path rule as getCustomer, with a "/states" suffix. Each entry of
     * data.states is stringified, so a numeric entry 5 becomes "5" and a JSON null becomes "null".
     */
    public static void getStates(String customerId, @NonNull final StatesResponseListener listener) {
        String endpoint = String.format("customers/%s/states", customerId);
        DrasaVelApiService.getInstance().getRequest(endpoint, null, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    JSONArray stateList = data.getJSONArray("states");
                    ArrayList<String> states = new ArrayList<>();

                    for(int i = 0; i < stateList.length(); i++){
                        String state =  stateList.get(i).toString();
                        states.add(state);
                    }

                    listener.onResponse(states, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }
        });
    }

    /**
     * Takes no parameters and returns the full unit-type list from data.unit_types.
     */
    public static void getUnitTypes(@NonNull final UnitTypesResponseListener listener) {
        DrasaVelApiService.getInstance().getRequest("unit_types", null, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    JSONArray jsonUnitTypes = data.getJSONArray("unit_types");
                    ArrayList<UnitType> types = UnitType.createUnitTypes(jsonUnitTypes);

                    listener.onResponse(types, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }
        });
    }

    /**
     * The type filter is sent as a string through String.valueOf, so id 3 becomes type_id=3.
     * unitType must be non-null because its id is read before the request.
     */
    public static void getAvailableUnits(UnitType unitType, @NonNull final UnitsResponseListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("type_id", String.valueOf(unitType.id));

        DrasaVelApiService.getInstance().getRequest("units", params, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    JSONArray jsonUnits = data.getJSONArray("units");
                    ArrayList<Unit> units = Unit.createUnits(jsonUnits);

                    listener.onResponse(units, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }
        });
    }

    /**
     * Hits the same "units" path as getAvailableUnits but with no query map, and parses the same
     * data.units array.
     */
    public static void getUserUnits(@NonNull final UnitsResponseListener listener) {
        DrasaVelApiService.getInstance().getRequest("units", null, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    JSONArray jsonUnits = data.getJSONArray("units");
                    ArrayList<Unit> units = Unit.createUnits(jsonUnits);

                    listener.onResponse(units, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }
        });
    }

    /**
     * Fetches data.keypads. The Keypad items returned here are the type openKeypad takes as its
     * first argument.
     */
    public static void getKeypads(@NonNull final KeypadsResponseListener listener) {
        DrasaVelApiService.getInstance().getRequest("keypads", null, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    JSONArray jsonKeypads = data.getJSONArray("keypads");
                    ArrayList<Keypad> keypads = Keypad.createKeypads(jsonKeypads);

                    listener.onResponse(keypads, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }
        });
    }

    /**
     * Sends DELETE to the unit's "profile_link" path with no body. The result is the boolean at
     * data.success, and parse and request failures both give null.
     */
    public static void deleteUserUnit(Unit unit, @NonNull final SuccessResponseListener listener) {
        String endpoint = String.format("units/%s/profile_link", unit.id);
        DrasaVelApiService.getInstance().deleteRequest(endpoint, null, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    boolean success = data.getBoolean("success");

                    listener.onResponse(success, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }
        });
    }

    /**
     * The move-out date is formatted with DateDisplayUtils.MONTH_YEAR_DAY_DISPLAY_PATTERN and sent
     * as "date" in the body of a DELETE to the unit's "occupation" path.
     */
    public static void moveOut(Unit unit, Date moveOutDate, @NonNull final SuccessResponseListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("date", DateDisplayUtils.MONTH_YEAR_DAY_DISPLAY_PATTERN.format(moveOutDate));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String endpoint = String.format("units/%s/occupation", unit.id);
        DrasaVelApiService.getInstance().deleteRequest(endpoint, body, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    String result = data.getString("result");

                    // Success holds only when data.result is exactly "success". The comparison is
                    // case-sensitive, so "Success" or any other text gives false, while a missing
                    // key throws and gives null.
                    listener.onResponse(result.equals("success"), null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }
        });
    }

    /**
     * PUTs {"unit_id": unit.id} to the chosen keypad's path, so keypad id 9 gives "keypads/9", and
     * both arguments must be non-null. The whole data object becomes the OpenGateResponse.
     */
    public static void openKeypad(Keypad keypad, Unit unit, @NonNull final OpenGateResponseListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("unit_id", unit.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String endpoint = String.format("keypads/%s", keypad.id);
        DrasaVelApiService.getInstance().putRequest(endpoint, body, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    OpenGateResponse openGateResponse = OpenGateResponse.createInstance(data);

                    listener.onResponse(openGateResponse, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }
        });
    }

    /**
     * Posts the caller's body to the fixed "units/rent" path. The entire reply, not its "data"
     * part, goes to RentResponse.createInstance, and any JSONException that factory throws becomes
     * (null, null).
     */
    public static void postMoveIn(Unit unit, JSONObject body, @NonNull final RentResponseListener listener) {
        String endpoint = "units/rent";
        DrasaVelApiService.getInstance().postRequest(endpoint, body, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    RentResponse rentResponse = RentResponse.createInstance(json);

                    listener.onResponse(rentResponse, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }
        });
    }

    /**
     * Signs in with a unit name and access code instead of an email. The body {"unit": {"name",
     * "access_code"}} is posted to "unit_login", and the reply is parsed like login, from
     * data.user.
     */
    public static void postUnitLogin(String unit, String accessCode, @NonNull final UserResponseListener listener) {
        JSONObject body = new JSONObject();
        try {
            JSONObject jsonUnit = new JSONObject();
            jsonUnit.put("name", unit);
            jsonUnit.put("access_code", accessCode);
            body.put("unit", jsonUnit);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DrasaVelApiService.getInstance().postRequest("unit_login", body, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    JSONObject jsonUser = data.getJSONObject("user");
                    final User user = User.createUser(jsonUser);

                    listener.onResponse(user, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }
        });
    }

    /**
     * The unit is upper-cased before sending, so "b12" becomes "B12", and a null unit throws
     * before any request. All three values go inside the "user" envelope to "units/select", and
     * the result comes from data.service_data.
     */
    public static void unitSelect(String unit, String accessCode, String locationId, @NonNull final ServiceDataResponseListener listener) {
        JSONObject body = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            user.put("unit", unit.toUpperCase());
            user.put("access_code", accessCode);
            user.put("location_id", locationId);

            body.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DrasaVelApiService.getInstance().postRequest("units/select", body, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    JSONObject jsonServiceData = data.getJSONObject("service_data");

                    ServiceData serviceData = ServiceData.createServiceData(jsonServiceData);

                    listener.onResponse(serviceData, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }
        });
    }

    /**
     * Success means data.contract is an object. If it is missing, getJSONObject throws and the
     * caller gets null, not false.
     */
    public static void uploadContract(JSONObject body, @NonNull final SuccessResponseListener listener) {
        DrasaVelApiService.getInstance().postRequest("units/contract", body, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    JSONObject jsonContract = data.getJSONObject("contract");

                    listener.onResponse(jsonContract != null, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }
        });
    }

    /**
     * Posts the caller's body to "upload_file". Success only needs a "data" object in the reply,
     * and its absence gives null.
     */
    public static void uploadLicense(JSONObject body, @NonNull final SuccessResponseListener listener) {
        DrasaVelApiService.getInstance().postRequest("upload_file", body, new DrasaVelServiceResponseListener() {
            @Override
            public void onResponse(JSONObject json, Boolean updateRequired) {
                try {
                    JSONObject data = json.getJSONObject("data");

                    listener.onResponse(data != null, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }
        });
    }

    /**
     * The body gets {"incident": {"message": ...}} only when messageBody is non-null; otherwise an
     * empty object is sent. The path is built from unit.id before either branch, so unit must be
     * non-null.
     */
    public static void reportIssue(Unit unit, HashMap fileParams, String messageBody,  @NonNull final SuccessResponseListener listener) {
        JSONObject body = new JSONObject();
        if (messageBody != null) {
            try {
                JSONObject params = new JSONObject();
                params.put("message", messageBody);
                body.put("incident", params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String endpoint = String.format("units/%s/incident", unit.id);
        // A non-null fileParams sends the files and the body through uploadFileRequest; otherwise
        // the same body is posted plainly. Both branches read the reply the same way and need only
        // a "data" object.
        if (fileParams != null) {
            DrasaVelApiService.getInstance().uploadFileRequest(endpoint, fileParams, body, new DrasaVelServiceResponseListener() {
                @Override
                public void onResponse(JSONObject json, Boolean updateRequired) {
                    try {
                        JSONObject data = json.getJSONObject("data");

                        listener.onResponse(data != null, null);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onResponse(null, null);
                    }
                }

                @Override
                public void onError(ANError error, ArrayList<String> errors) {
                    listener.onResponse(null, error);
                }
            });

        } else {
            DrasaVelApiService.getInstance().postRequest(endpoint, body, new DrasaVelServiceResponseListener() {
                @Override
                public void onResponse(JSONObject json, Boolean updateRequired) {
                    try {
                        JSONObject data = json.getJSONObject("data");

                        listener.onResponse(data != null, null);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onResponse(null, null);
                    }
                }

                @Override
                public void onError(ANError error, ArrayList<String> errors) {
                    listener.onResponse(null, error);
                }
            });
        }
    }
}
