/*
 * Holds one product's branding and settings record. It carries display names for the product,
 * company and console, the login page choice and background, record details, a customer service
 * contact, a tenant id and product type, and three open maps for module defaults, custom settings
 * and constants. Static constants give the directory and JSON file of the custom configuration,
 * image file names, and two inline Base64 default logos. Instances are plain mutable beans with no
 * validation: getters hand out the stored references and setters replace them. copy() builds a
 * separate instance by a Gson round trip through JSON.
 */
package com.zentario.common.ent.custom;

import com.google.gson.Gson;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on the implicit public no-argument constructor, which runs the field initializers. A new
 * instance therefore starts with domainName "default", loginPage "Normal" and the sample display
 * names, while the record fields, maps, contact, productType and tenantId start as null.
 */
public class EntCustomerConfig {

	
	/**
	 * Static, so Gson leaves it out when copy() serializes an instance, as it does every static
	 * constant in this class.
	 */
	private static Logger logger = LoggerFactory.getLogger(EntCustomerConfig.class);
	
	/**
	 * 默认公司图标（Base64 编码的 PNG）
	 */
	public static final String defaultCompanyLogo ="iVBORw0KGgoAAAANSUhEUgAAAHgAAAAqCAYAAAB4Ip8uAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA3ZpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNi1jMDY3IDc5LjE1Nzc0NywgMjAxNS8wMy8zMC0yMzo0MDo0MiAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDo4ZGY5YjVmYS1kMWFiLTQ3NGMtYTRkNy01YTlkMDgxMjlmMGQiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6MEYwNTNCRUNBNjJDMTFFNkE3QzRBMjdDRUNEMUE0RDAiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6MEYwNTNCRUJBNjJDMTFFNkE3QzRBMjdDRUNEMUE0RDAiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENDIDIwMTUgKFdpbmRvd3MpIj4gPHhtcE1NOkRlcml2ZWRGcm9tIHN0UmVmOmluc3RhbmNlSUQ9InhtcC5paWQ6Y2VhM2M1MmItMzE1Mi1iODRlLThhZjMtMWYxN2Y5NDNlM2JhIiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjhkZjliNWZhLWQxYWItNDc0Yy1hNGQ3LTVhOWQwODEyOWYwZCIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/PoirbuMAAAiGSURBVHja7JwHbFVVGMfv6wBa9pRoq0VRQBBExVVFUTCKWxQkiAsFxUiMg6i4aNRoBA1gIChOBAQFFAREVlkCApaNiEIFWVJmW2gZPr8v/V09Hu+7XY/Ia+6X/PPeGffcc843z3deGwqHw05AFZfigi0IGBxQwOCAYoXBTwt2CH4UPCRIDrYotilkBVl2xLVL8LFguGBzsF2xz+CDguoR+o4TDBNkBtsWuwzeKkgp5pmFgs8F4zHnAcUQgzcIzinhswWC0YIRgkXBVsZGkHWoFM9WETwo+F4wXdA52M6Tn8EFZRznOsFYLMDDwbZWDA32IjXv7wn6BFt7cjI4L0rjPs/nYME6wSM+0fl/4oKALSeOwYejNG6hoKqgi6AZx6tNgoGCxj5zaSvoLTgtYM2JYXB+lMb9U5DgFCVKXKoneFKwUfCloKOlrfGCNAQgJWDNyc3gRJhXGKG9k2CKU5Qd648wHBXMcIoSKmsC1pwYBkfrcjgeBh8vpt8Zgpfw0Uo7OFPnR/DNcSAeIXLrK/m8I1I+XYWqsiWUSdb74n3GTeCZuGLiCL/5VSom5kjG1Xntb2pZGLwqihrsoJUloYuKaR8k2IfAKI6x+G6C3/D1JtURjKGfCkuu4ANBDSP42yK4hvIbjNOMTd9MwKnPa/p2hCFgb2FhdG1HBHuxPHUZS4+KO/nek3Fv9mDsL4L1KFUPQQ7vzaZuLgK4XTDTCmCPGUrhT5rJMpAo+CFcftonqCuYXcL+Y615mOhm9JspmC6YTNsM6q+1nvmY+ixBP0E25Xtp30s5lfIuykmMpbRA0MfYD51HDcFxykMFtwjWU24iSOD7McZdRvkSa34XUb9IUId3ZRrrnCfIoO8o6moLWvB9vqCqz579jUgNQwTby8HgXEE9mBGJXhOcJRgsmOgzyYX07+3R5m52ZaNO06951J9B3QDKt1FWOmQItVKB1fcqyt0pv8DYYyh3hanLYaT2vctgvmOsNd6a96PUq/DVtNaz22OdKpA/88y3JWFscQx20RzJHYi27Cwhgw8hmZEYPM16T0M2z35/nCCfZ+pabU2p/9GqT6W+0KjbYIzhMnQqbW0oz6K8wtLucZTTKW+hnG+s5wpDMZQ6w1Sl1R7rGmEIiVvXnrrxHv0zaNtWGuYqEoqx4GvBKKPuLEG6oIlgCb6sFX6sIX2S8FEhIwWaAJRuwIeO58j0QYT3N4gQJGmQcQHfN1oBTSNj7maGTWkPEbzS13xewuc6Plvhd7dSdv30YmKLVPo2x2evI3O3wDjezWWPlLZZsckxo2250eauZ2mEvILSy6WOhjy43kkwB78wUvCmoAd+pIqPtKhJfkYwAWlrJ+jAd5X6LwXPCqbweZ5geATtdKF+5qihKdlYB31XM6M+B78/BbMcNsyZ62q+YMy+lPeitWHDT6Ya5cWG5rs+v6fR/pFgFd+7YG1c0r5tPeb3BXto9nPxC3UdPPbBjSEuLa8Gp6BRLqVb7W4U29qQeJdyiDCVHhAMRcJvEtwiOJMkxieCUwVXCg4IeqFZXqQR8PUkSFoQBW+gXt/Xl4uOc9G6TKLWO5yim650ki36zlcZU3Plp/BcK87jH2KN0rk0SUDrD7OmvkauXturoPm7BfdRV00wSfAHfecJnhO0Y+4ayX/D2BMEWdZaM9HeJR77MJ21Z5VWge374CuZmB/pkeBujgdK9QW1LFOppD8KOF1wuVFXi2zVigqYUwhFMY8QvUlZDFZJW+3TX89uZxvlXvjeWmhBTyO5UR2tysEnrUY61yDFO3wyXQFFiyyb3aiY6HiB1V9960aOFEqvWO3zfMbawxlT/XxaaX1LgLL54MNEv4kR5CGdrNMyyq2JkN3U4vlW/1wf2aoD2pCl8rtD1p/wTiOi7m1E6CFSnSH8dNjDTGrEPRrr05U5bcc364mgJm0JhvVqiCW6Cgu0lvLeWFNgm8F5BnM3s7CDXN+1xtFrIPCiU/RT2t30Xcjn0DLe7daMUK952JG8+zOYtxMGx1E+wvdKxk2WnU8+ynFnEOlBh8CrOwGTHscyYOL7BJD6TEvWr+nD2tQ9yFEnJhmsmzRZ8Dv+chfYjvSmkQO9XXA1C02DQeqPv/O4Nizp/bEX1SAqnUrkW0gUfJyNd+dcn3xxHhF5fRgXhvkFnBAm4vsbYDkKiV7bEak2JihcRb+VgqbMI5f4Iy7WNTifRfYwtGK/YJZggOApI4i6kGeWWePciKZtKmkoEKH+CIxKZl73Ci6mTe+Tf+UYpa7hccxpN+azA8YmYwW07+vUx+MedI638v4hgrvQ9A6CxxAqPSbNxjXkl+IC5aRksG7otWiAYx1vOgE12++Qfcr0GLMj5732bHh5GFyFs/Q0xnrbaNtCdL6Ls+wU5qV0mYcZTUPr3XN0GBP+J7dRk3AJaZjkTzHhufjkpVZWKiYZ7JCiq+/zTHPMYX/OxCvwxbWR/FsNH35FOee3Dabp1d8rVtsmywXoz32eIBB0mTsR9/IYbicRjS4wTK0yeT5rUgbfidCsoT6DfipoP1UEBpf0p7MaeN3v016tFPOo7NOWEiEaT8ayOOSfVZsfdYp+p+0Y97yLYd5KnslGIE0GVyNztRyhaG+Y7ndxT4vwwTmxzuBoBRF5pfBXfkKV6Pz7Fx6qoffgd91LkJsMoRuGjz1OKtQhdZlFLNGCz5CRfr0Ta7QOn74VZnfBNH9FYDmVbF/MJGhCHv/CQXO2/aJgWlPQiu8JyPbDqAOctw+gmRqdD/RIdbqkgU4SmqfUBCavd/75k5kkct3NnX//zCZMzJDNu07jHJ9o+P04zPciomUNHOfQ1pgzskst8eExzeB40o4d+Z5Lkr0AxhSgnQcNJrmfuSQt5hraUw3fto8gLqD/mcEBVSAK/oVDwOCAAgYHFDA4oP+H/hJgAKojwM8VMFXAAAAAAElFTkSuQmCC";
	
	/**
	 * 默认彩色公司图标（Base64 编码的 PNG）
	 */
	public static final String defaultColorfulCompanyLogo ="iVBORw0KGgoAAAANSUhEUgAAAHgAAAAqCAYAAAB4Ip8uAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyZpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNi1jMTM4IDc5LjE1OTgyNCwgMjAxNi8wOS8xNC0wMTowOTowMSAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENDIDIwMTcgKFdpbmRvd3MpIiB4bXBNTTpJbnN0YW5jZUlEPSJ4bXAuaWlkOkRGNkY0NENCNjkzNDExRTg5NjlEQUU2MTZGMjU2ODEzIiB4bXBNTTpEb2N1bWVudElEPSJ4bXAuZGlkOkRGNkY0NENDNjkzNDExRTg5NjlEQUU2MTZGMjU2ODEzIj4gPHhtcE1NOkRlcml2ZWRGcm9tIHN0UmVmOmluc3RhbmNlSUQ9InhtcC5paWQ6REY2RjQ0Qzk2OTM0MTFFODk2OURBRTYxNkYyNTY4MTMiIHN0UmVmOmRvY3VtZW50SUQ9InhtcC5kaWQ6REY2RjQ0Q0E2OTM0MTFFODk2OURBRTYxNkYyNTY4MTMiLz4gPC9yZGY6RGVzY3JpcHRpb24+IDwvcmRmOlJERj4gPC94OnhtcG1ldGE+IDw/eHBhY2tldCBlbmQ9InIiPz4mrsDnAAAMY0lEQVR42uxcC3AV1Rk+eSE3QQF5CPIurwQSgUBEZYCOpS34aG2laMtAra1iKC1ogFjAjgqCAgIByvtVKSIgyhQVWoWZFhAcigEkIAmFQHgH5RUCSRByt9+/99vk3L2bG2DCNHH2DF/O7p6zZ/ee7/zPs2qYpqm88t0tPm8KPIK9UoVLdWP8rpeUYbyqfL5zOH8X9QI1ptMxb2qqfhHza6hxOwuUz6gBkhURAMnr0DJXGb4N6k/3eka6ahOcjr/Q1L4SgoOQc2VkowbRxlKVmnDem7KqSXAhCIwJkkqTLHUo2UU4WIWWOSo1Pt2buqpE8Nj0CyCxTrgEC8kixHZt/ZH70lHNQb1KjYwv8qaxchMsIpuHQ+ufozW0Li1dgbeBU2pa1lSVltXWm8rKWyDBX2RCOtuHSK67mrYl2L4z+MewlsYGHMBWq3VqeLuAN62VSYJNVWhRZJYluaZWhYm5/BOqHwY+BDar6Qfu8Ka2UiU6zEsaWRHUdHnRknV/Txy8JGeLt9evB3T2pvj/TbCpCjTxDZdghyDrfJZRHmH9CbAbJO8BBgM1b+SFJk+efDdQzaOmwiRYU9G3rqb1Upd1HOtOwHxxykDyX4CECOT2QpUK/MGjpmJKdSA/yJBBsowQX8oiWZwsq1ahjparmkZM7V5qAcMEIHkT6rnA2kHdzl3T+sRw0XnZswoj2DSvBL1hnWSlkWqE8B9Kfjl8l11+QJwG2fNEeEH0t6g/B8QL93LhFSjBhSE21XCTXI1dq3JhNvySJEHuKuf5jYHXefeEUaNGISZXn3q0VCjB5sEQ8TRNO769CTUdwu6dGsE3I9ETItjmaFRTgZ6Oh69VysqqbeR5HyySr7X7ZAGPBh7lYpIXPS73oN/77DMT1UPAFFx7l37AdOAq0I1RwQDtmdeBXcCf0f8b9G+N4/H0OaK0fphXNRh9zqPPbL77Yvoj2ylcz6J9l+O3LkfVAZiGtndwnozjfkBDx29/XN4ZaA+koO8m3i/vLr/hX8AI8aLfA3HfhLnMt+xNm1G3qEkilVeAoYCEXbFAS+IMcB+QCLTQyWUZzMlPAnYAJ0nmakxEC/bpy/tP87wnz30Yz2SML+ey2SKTKIvteSANY4i/sIoLQDJ82cAevuOTWkRhP+Ms0E5758MOcmW8J9iWi/Pfo15AwjrzeivgHnFaucAT6ZjK/aOEbED8mrFBL3pCt4vWajDxA280XWmWESfdnGv0GaXywA30/Q3rNeKsYeLrEPM4WVK+dLnv56z/ir79SUxJBCEhGermPN/JuksZ55MxhkzeRJ6LRDXQNI9orP5ciHm8loFnSJ8mPN+tjXcU4120vG+cpgHl94hfUltbKAhpVT3c1xgoloUKZAKP4TmiqSYBWXKO9kt2mIQ1/uB/goObT4GkySB0I+qz4WSbEZIeYdeuRyBMJq8XHCtRf92Bf0dQzy01Ev6GF3emQpMiEPygtpj00C1AibUn+zDtv6IkWuNRyu2wL4N1O42gMxp5UVTLx2kOhqF9n7YAL7M9SSPbWey+x0X9A7Iw87XrGSTWKpyL16m6J/LZveVePQ4OltcfuKzGPfCBGtt1tHqtax/1alIDkNmcUvCalYo0rQGEyxz8/YgTZzq4raXSsgz+ILciarS3qDp40DK2AaLHRVgMrbXjvS7tNkl7HAujCVe/Tk532z5iEq5qE7eL99RzSLSdiZPJtlV4D8e72GOIkCylRElp5mjfTUI6R1iQ9zm0h13u19/TUT7UjvvjGSfcbd/QDQkq2t8KOKT8/mwQfV29kiSdT5BMzty+OpYKSk0I0jo1sxOdnIYk34f11Jr3JVJa8jnZQvwpEHoB5PalnRrPZIiKED/bZSBIkB/pBy7gx2wRlcW2XmjL42+qTZtrlytoq0HHRMo21omsLzF79mtN++ylcyYlC+3yu9vQRivaY52UpXifRehXi87Z3Y52m9CmtuZB374Usma4d6amPZzS3bUM4qUkaCZih7tz89xHC1QgkAwo4pp648uDyh+VqXy+/UCWMqQ29qsX2obajdT4DJDcOrgyzZ+Awxfp9U0DfsiHHuWkCtHPgdyXUS9hYiOxHPubTlvkd3jaMsYWEiGT/gyhuOBW0qmSCT2kLWaR3EW2ZLJ+Fvid5qXOx4QXgQBb2r4vC0p79t/RvpfefUdem4DzN2iXJfRc6CAnXdM0Yip+RkjJxr2zXOy/rVVaRSDYVvl78E7XwwkesLqpCpggFwJpwSI4ShUHElAngNh+Wuzb3tUpSo2/QgK3qWlZojLeH/T5tu6Lu/dIIMldOPnRDDtETQ+ipPWNxC5e+iRDl8eAmhoxa3j8BDWBTEI1ErEJ9xXiPpGeXwLf4wqX565Dm+29juAC7EhNI4t3K9q3aU7dFhcTs5rHd/D36EXG+AxjZFMrpGmLzhInYD1tuZ/9hfwajBYUEz52kT7DebzfZYoy2Z7lNn+G+tWqeKjl/Soacx8NPyEGtR+1H+NGA1FRwb1gn28IYuGF6sXYoJMzN6cJrsdhARxSg5uH6H2QPAIjJ4t5Rb1NDW9nqXNIrqgj+UDgiCNF6ZXbUIKf7Dy1siWIPGKRa5HsDxJtEyxk+3x71Mj40q2/2Yd/BLLX4XoUagNEj1TJzWdoBNfCyPDCDVl9l3Ccaa0ww/iKGgC1kaNSYos9Gm4vwT6o4jwVKNbVczjMkrhODz9gP81Y2sC31KKTtUtaR7YXW7uPoVNt9n8GT3yLXp/YxCtq5sEMYAXQxqPjdqUqA4FCi9ziYo1UM/S4GghKy2qjRrTP5tJIgzR+qoa0PKLmH/1CmUYibHRdS1pLw+L8yBsRZjTu64g+HelJ9o/UG/asj2ZnkhzNZ2HztqJPWy08cStF6Lcd/aKY1lyvjS/hUQNn6tDxDjXpNG11c2gqJ8Frny6Cmg4SWRwoRYgEB0CG7xM1/UB/2NOdalibIsujm5sTDyLhxJi5IOuEY+wrN7Hr1CjCpNag99yPMWQcc9d6EY2wlWnIxyM852vmgcV7XYmxz9GJOUlH5xe4do0O1zvAm6zt7FJNhj3b0M8mOBNkD6nMu0lCoqjpTNTLgC3AcRLeCMeJOH4IBPUEUTvUjP/uhO2V8KkhJBm2WEIfY4BKbua0p9dc2S3Znbrh0ofJd/kIoBomc4dbvEePewnDr/JKW3rl95Bs8XRncfGMkVgdY02hF96UnrKbUyie8JDKLcFSigObQGI1kJkKTKLkngF2AB8DI9WoDlehphGTGd1AUmugOohaDP6gqluUZq0Wn4qH03VRXci7Acl1+cAgvGxkGCPEdcKkTyDhIdoChEgSZJ0WSpVVUpg8+ZibFVLeY20vnEZU47IjU0eLmxsx1DtZTiq2skmwmQiSWzpUdG0gFhgI5KopX80AH3NUStw/yhxt4QnYMXMtSPtpuOSqW/04oA8TEc9ze242EyQy2h+BZI3wMYyFH9XUujMlmMs4WnaHcsp4psS352mvxd7/GPgtyS7gguvNTZAuVUGC88I85+IQZwuq2pwER+pllXZgGSR0DVT0dvVC2+Ce77ycuoiHB4DFcSC3PvrdyeyTqgA1vZ62dyiTFLmafRa7OwjXjlFFS3apMQP/iThfy35is+NwvpDnm1FJWLc59D1L7Kxko/6JfpK7Xs5kRyY3ESTZI1t1YpIGOpISla74aIMLwhyrEKIJK+Qxh1q7P6ZZqGZln1Vzjsg2I6TBnI26vvYRXoH7JpObmo6Yybqm5VpVOZ62rJpllEx9A0OyW/PR/ojjlrsolTpk0a9Qwb3bg1TPHZiu3MhIQfZoZVEV6Ds3lZfg4kBRibSGedBm6LGp9P3h+jhuVEqk6dgrdttHvg0aqLSMIBEDtIUhi2QPc9MTHf2PcTHoEM96AKW4Nt96BVV7P3rd+6hRlmDR3F8VbPC5kPCo2AE9Lpa0pcnPd5yf8pj8eM80LmNackNtbkQ1nVPOe8qkntYktTNVrMS8GVq/exmefYA+zjFkt+tbXI+hepXkTQ+GRHqJpo2WcdpQDUuSfx7z3ZL3Xi0b6txkf9vF6as0JfiFVa8FT5sxUctUDNOU0f5w2Pnp0tx06X/LVHIsBPvWqMHNn1RTM5tjdNhAoyHTlVBtBmtrVwnHxsWg+jSWq5TYc17e6Xbkou3y8JLRIDdFxUQ1AKGXgDwi3zr3RwH+IHy+fJCZh1ogRAWvGcZ5XD+oBrfwvmuuLAR7/xul73bx/i87HsFeqcrlfwIMACdAT5Lu812CAAAAAElFTkSuQmCC";
	
	/**
	 * Full path of the JSON settings file. The string begins with PRODUCT_CUSTOM_CONFIG_PATH, so
	 * moving the directory means editing both constants to keep them in step.
	 */
	public static final String 	PRODUCT_CUSTOM_CONFIG_FILE = "/opt/zentario/conf/userdefine/default-config.json";
	
	/**
	 * Ends with a slash, so a bare file name such as USER_LOGO can be appended directly with no
	 * separator added.
	 */
	public static final String 	PRODUCT_CUSTOM_CONFIG_PATH = "/opt/zentario/conf/userdefine/";
	
	/**
	 * The USER_ and DEFAULT_ values are bare file names with no directory part; favicons use .ico
	 * and logos use .png throughout.
	 */
	public static final String	USER_FAVICON = "user-favicon.ico";
	
	public static final String	USER_LOGO = "user-logo.png";
	
	public static final String	USER_HIGHLIGHT_LOGO = "user-highlight-logo.png";
	
	public static final String	DEFAULT_FAVICON = "default-favicon.ico";
	
	public static final String	DEFAULT_LOGO = "default-logo.png";
	
	public static final String	DEFAULT_HIGHLIGHT_LOGO = "default-highlight-logo.png";
	
	//控制台左界面上logo
	public static final String	DEFAULT_CONSOLE_LOGO = "default-console-logo.png";
	
	//控制台favicon
	public static final String	DEFAULT_CONSOLE_FAVICON = "default-console-favicon.ico";
	
	/**
	 * Prefix for turning a path into a file URL. "file:" + PRODUCT_CUSTOM_CONFIG_PATH + USER_LOGO
	 * gives "file:/opt/zentario/conf/userdefine/user-logo.png".
	 */
	public static final String	PROTOCOL = "file:";
	
	//控制台第二版Favicon 
	public static final String	DEMO_FAVICON = "default-console-demo-favicon.ico";
	
	//控制台第二版LOGO
	public static final String	DEMO_LOGO = "default-console-demo-logo.png";
	
	/**
	 * Completes the demo set with DEMO_FAVICON and DEMO_LOGO; all three demo names share the
	 * prefix default-console-demo-.
	 */
	public static final String	DEMO_HIGHLIGHT_LOGO = "default-console-demo-highlight-logo.png";
	
	/**
	 * A second console logo name, distinct from DEFAULT_CONSOLE_LOGO; like it, only a file name.
	 */
	public static final String DEFAULT_CONSOLE_LOGO2 = "default-console-logo2.png";
	
	/**
	 * 组织域名
	 */
	private String domainName = "default";
	/**
	 * 名称
	 */
	private String name = "示例产品";
	/**
	 * 产品名称
	 */
	private String productName = "示例产品";
	
	/**
	 * 登录页，缺省是Normal
	 */
	private String loginPage = "Normal";
	
	/**
	 * 登录页面背景图
	 */
	private String loginPageBackground;
	
	/**
	 * 备案信息
	 */
	private String recordNumber;
	
	/**
	 * 备案网址
	 */
	private String recordUrl;
	
	/**
	 * 公司名称
	 */
	private String companyName = "示例企业";
	
	/**
	 * 控制台产品名称
	 */
	private String consoleName = "示例产品";
	
	/**
	 * 控制台 公司名称。
	 */
	private String consoleCompanyName = "示例企业";
	
	/**
	 * 客户服务联系人。
	 */
	private CustomerServiceContact	customerServiceContact; 
	
	/**
	 * 各模块默认配置
	 */
	private Map<String, Object> module;
	
	/**
	 * 各模块自定义配置
	 */
	private Map<String, Object> custom;
	
	/**
	 * 产品常量配置
	 */
	private Map<String, Object> constant;

	/**
	 * 产品类型
	 */
	private String productType;
	
	/**
	 * 租户id
	 */
	private Integer	tenantId;
	
	
	/**
	 * The console names are separate fields from name and companyName, so setting one pair leaves
	 * the other pair at its own value.
	 */
	public String getConsoleCompanyName() {
		return consoleCompanyName;
	}

	public void setConsoleCompanyName(String consoleCompanyName) {
		this.consoleCompanyName = consoleCompanyName;
	}

	/**
	 * Returns the live map, not a copy, so a caller that puts or removes entries changes this
	 * configuration directly; null when never set.
	 */
	public Map<String, Object> getModule() {
		return module;
	}

	/**
	 * Keeps the caller's reference as given, so later changes to that map show up here; null is
	 * accepted.
	 */
	public void setModule(Map<String, Object> module) {
		this.module = module;
	}

	/**
	 * Shares its map with the caller in the same way as getModule.
	 */
	public Map<String, Object> getCustom() {
		return custom;
	}

	public void setCustom(Map<String, Object> custom) {
		this.custom = custom;
	}

	/**
	 * Same sharing as getModule; use copy() first when the caller needs a map it can change
	 * freely.
	 */
	public Map<String, Object> getConstant() {
		return constant;
	}

	public void setConstant(Map<String, Object> constant) {
		this.constant = constant;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	/**
	 * Returns "Normal" unless a setter replaced it; setLoginPage stores any string, null included,
	 * without checking it against known pages.
	 */
	public String getLoginPage() {
		return loginPage;
	}

	public void setLoginPage(String loginPage) {
		this.loginPage = loginPage;
	}

	public String getLoginPageBackground() {
		return loginPageBackground;
	}

	public void setLoginPageBackground(String loginPageBackground) {
		this.loginPageBackground = loginPageBackground;
	}	

	/**
	 * Returns the stored contact object itself, so edits to it change this configuration; copy()
	 * gives one that is not shared.
	 */
	public CustomerServiceContact getCustomerServiceContact() {
		return customerServiceContact;
	}

	public void setCustomerServiceContact(CustomerServiceContact customerServiceContact) {
		this.customerServiceContact = customerServiceContact;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}	

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}	

	/**
	 * Boxed Integer, so an unset tenant stays null; unboxing that into an int would throw
	 * NullPointerException.
	 */
	public Integer getTenantId() {
		return tenantId;
	}

	public void setTenantId(Integer tenantId) {
		this.tenantId = tenantId;
	}
	
	public String getConsoleName() {
		return consoleName;
	}

	public void setConsoleName(String consoleName) {
		this.consoleName = consoleName;
	}

	/**
	 * Null until set, since the record number has no initializer, unlike the name fields.
	 */
	public String getRecordNumber() {
		return recordNumber;
	}

	public void setRecordNumber(String recordNumber) {
		this.recordNumber = recordNumber;
	}

	/**
	 * Also null until set; it is stored separately from recordNumber, so setting one does not fill
	 * the other.
	 */
	public String getRecordUrl() {
		return recordUrl;
	}

	public void setRecordUrl(String recordUrl) {
		this.recordUrl = recordUrl;
	}
	
	/**
	 * 复制自己（经 JSON 序列化再反序列化）
	 */
	public EntCustomerConfig copy(){
		// A new Gson with default settings on each call. By default it skips static fields and
		// leaves null fields out of the JSON it writes.
		Gson gson = new Gson();
		// Because nulls are omitted, a field that has an initializer and was set to null comes
		// back with its initializer value. For example, with domainName null the JSON has no
		// domainName key, the copy's constructor sets "default", and nothing overwrites it.
		String jsonString = gson.toJson(this);
		// Gson creates the result through the no-argument constructor, then fills the fields from
		// the JSON, so the copy shares no map or contact object with the original. Values inside
		// the Object-typed maps come back as Gson's own types: an Integer 5 stored in module is
		// read back as the Double 5.0, and a nested map becomes a Gson map type.
		return gson.fromJson(jsonString, EntCustomerConfig.class);
	}

}
